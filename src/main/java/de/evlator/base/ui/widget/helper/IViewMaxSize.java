/*
 * Lets a view report and change its maximum width and height.
 */
package de.evlator.base.ui.widget.helper;

public interface IViewMaxSize {
  int getMaxWidth();
  int getMaxHeight();
  void setMaxWidth(int width);
  void setMaxHeight(int height);

}
