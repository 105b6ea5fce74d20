/*
 * Holds a tagged asset's EPC, name, image path and a read counter that starts at zero. The shorter
 * constructors leave name and image path null, and addReadCounts adds to the counter rather than
 * replacing it.
 */
package com.pribezo.enterpriseGateway.inventory;

public class TaggedAsset
{
  private String epc;
  private String name;
  private String imgPath;
  private int readCount;
  
  public TaggedAsset(String epc, String name, String imagePath)
  {
    this.epc = epc;
    this.name = name;
    this.imgPath = imagePath;
    this.readCount = 0;
  }

  public TaggedAsset(String epc, String name)
  {
    this(epc, name, null);
  }

  public TaggedAsset(String epc)
  {
    this(epc, null, null);
  }
  

  public String getEPC()
  {
    return epc;
  }
  
  public void setEPC(String epc)
  {
    this.epc = epc;
  }

  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }

  public String getImagePath()
  {
    return imgPath;
  }
  
  public void setImagePath(String imgPath)
  {
    this.imgPath = imgPath;
  }

  public int getReadCount()
  {
    return readCount;
  }
  
  public void setReadCount(int readCount)
  {
    this.readCount = readCount;
  }
  
  /**
   * Adds to the running total: a count of 3 followed by addReadCounts(2) gives 5.
   */
  public void addReadCounts(int readCount)
  {
    this.readCount += readCount;
  }
  
  public String toString()
  {
    // A null name prints as "null", so new TaggedAsset("E1") gives E1, "null".
    return getEPC() + ", \"" + getName() + "\"";
  }
}
