// Stand-in for the reader maker's tag-collection library (com.pribezo.enterpriseTags): written from this program's calls.
package com.pribezo.enterpriseTags.tags;

import com.pribezo.core.swing.Utilities;
import com.pribezo.enterpriseRFID.tags.Tag;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * The loaded tag collections, the selected one (by name), and the images of the selected one.
 */
public final class TagCollectionManager {

    /** The image name that stands for the built-in default image. */
    private static final String DEFAULT_IMAGE = "ALIEN_DEFAULT";

    private static final Vector<TagCollection> collections = new Vector<>();
    private static final Map<String, Image> images = new ConcurrentHashMap<>();  // absolute path -> image
    private static volatile String selectedName;
    private static volatile Image defaultImage;

    private TagCollectionManager() {
    }

    public static void removeAllTagCollections() {
        collections.clear();
        images.clear();
    }

    /** Registers a collection (the reader does this for each file). */
    static void addTagCollection(TagCollection collection) {
        collections.add(collection);
    }

    public static int getTagCollectionCount() {
        return collections.size();
    }

    public static TagCollection getTagCollection(int index) {
        return collections.get(index);
    }

    /** Selects by name (TagCollection.toString()); a name no collection has selects none. */
    public static void setSelectedTagCollectionName(String name) {
        selectedName = name;
    }

    /** The first collection with the selected name, or null. */
    public static TagCollection getSelectedTagCollection() {
        String name = selectedName;
        if (name == null) {
            return null;
        }
        for (TagCollection collection : collections.toArray(new TagCollection[0])) {
            if (name.equals(collection.toString())) {
                return collection;
            }
        }
        return null;
    }

    /** Reads and keeps the selected collection's images (corporate, background and every IMAGE). */
    public static void loadResources(Component component) {
        images.clear();
        getImage(component, null, true);
        TagCollection collection = getSelectedTagCollection();
        if (collection == null) {
            return;
        }
        getImage(component, text(collection.get("CORPORATE-IMAGE")), false);
        getImage(component, text(collection.get("BACKGROUND-IMAGE")), false);
        for (int i = 0; i < collection.getTagInfoCount(); i++) {
            getImage(component, text(collection.getTagInfo(i).get("IMAGE")), false);
        }
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    public static void unloadResources() {
        images.clear();
    }

    /**
     * The image of that name: a relative name is a file in the selected collection's PATHNAME, an absolute
     * one is itself. A null, ALIEN_DEFAULT or unreadable name gives the default image when useDefault,
     * else null. Images read once are kept until unloadResources.
     */
    public static Image getImage(Component component, String imageName, boolean useDefault) {
        if (imageName == null || imageName.equals(DEFAULT_IMAGE)) {
            return useDefault ? getDefaultImage(component) : null;
        }
        File file = new File(imageName);
        if (!file.isAbsolute()) {
            TagCollection collection = getSelectedTagCollection();
            Object pathname = collection == null ? null : collection.get("PATHNAME");
            if (pathname != null) {
                file = new File(pathname.toString(), imageName);
            }
        }
        String key = file.getAbsolutePath();
        Image image = images.get(key);
        if (image == null) {
            image = readImage(file);
            if (image != null) {
                images.put(key, image);
            }
        }
        return image != null || !useDefault ? image : getDefaultImage(component);
    }

    /** The tag's record value (its record as the selected collection's getTagInfo(Tag) finds it), else the default itself. */
    public static Object getTagInfoValue(Tag tag, String key, Object defaultValue) {
        TagCollection collection = getSelectedTagCollection();
        return collection == null ? defaultValue : getTagInfoValue(collection.getTagInfo(tag), key, defaultValue);
    }

    /** The same as a number: a Number's int value, or the value parsed; the default when absent or not a number. */
    public static int getTagInfoValue(Tag tag, String key, int defaultValue) {
        Object value = getTagInfoValue(tag, key, null);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The record's value, else the default itself (also for a null record). */
    public static Object getTagInfoValue(TagInfo tagInfo, String key, Object defaultValue) {
        Object value = tagInfo == null || key == null ? null : tagInfo.get(key);
        return value == null ? defaultValue : value;
    }

    private static Image getDefaultImage(Component component) {
        if (defaultImage == null) {
            defaultImage = Utilities.getImage(component, "icons", "alien_large.gif");
        }
        return defaultImage;
    }

    /** ImageIO first, then the Toolkit (fully loaded); null when the file can't be read as an image. */
    private static Image readImage(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(file);
            if (image != null) {
                return image;
            }
        } catch (Exception e) {
            // try the Toolkit below
        }
        Image image = Toolkit.getDefaultToolkit().createImage(file.getPath());
        return new ImageIcon(image).getImageLoadStatus() == MediaTracker.COMPLETE ? image : null;
    }
}
