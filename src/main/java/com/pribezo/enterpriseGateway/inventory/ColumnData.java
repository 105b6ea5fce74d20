package com.pribezo.enterpriseGateway.inventory;

//
// ColumnData
//
//  One column of a tag table: its title, which datum it shows, its width in
//  pixels and the alignment of its cells (a JLabel constant).
//
public class ColumnData {
	public String title;
	public int dataID;
	public int width;
	public int alignment;

	public ColumnData(String title, int dataID, int width, int alignment) {
		this.title = title;
		this.dataID = dataID;
		this.width = width;
		this.alignment = alignment;
	}
}
