/* Stand-in for the SwipeMenuListView library's SwipeMenuCreator: not the library; a plain local replacement so the
 * app's code runs. Fills the menu of each row the list makes (menu.getViewType() tells the row's view type). */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
