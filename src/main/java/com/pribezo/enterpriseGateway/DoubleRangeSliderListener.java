package com.pribezo.enterpriseGateway;

/**

 Told by a DoubleRangeSlider when one of its two values changes.
 */
public interface DoubleRangeSliderListener {
  public void lowValueChanged(int value);

  public void highValueChanged(int value);
}
