package com.pribezo.enterpriseGateway.application;

//
// PropertyListener
//
//  Receives what a PropertyPanel asks of the reader: reader commands (Strings),
//  or a text field that is to show the reply to the previous command; and the
//  panel's start / stop button.
//
public interface PropertyListener {
	public void queueReaderCommand(Object strOrComponent);

	public void resume();

	public void pause();
}
