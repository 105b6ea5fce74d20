package com.pribezo.enterpriseGateway.inventory;

import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagTableListener;

//
// MultiTagInterface
//
//  A view of the tags in the field that the Tag Grid shows: the grid or the table.
//
public interface MultiTagInterface extends TagTableListener {
	public void initialize();

	public void setMatrixSize(int size);

	public void clearTagList();

	public void clearImages();

	public Tag getSelectedTag();

	public int getTagCount();

	public void setDetailsEnabled(boolean enabled);

	public void setGraphicPersistEnabled(boolean enabled);

	public void setGraphicRSSIEnabled(boolean enabled);

	public void setAlienHiliteEnabled(boolean enabled);

	public void setEPCDisplayMode(int displayMode);

	public void mouseMoved(int x, int y);

	public void mousePressed(int x, int y);
}
