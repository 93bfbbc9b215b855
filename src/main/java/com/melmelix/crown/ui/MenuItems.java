/*
 * Holds a titled list of strings, each wrapped in a TextPager sized two less than the given width,
 * plus public position arrays and a selected index that callers fill in.
 */
package com.melmelix.crown.ui;

public final class MenuItems {
    
    public int[] xs;
    public int[] ys;
    public TextPager[] items;
    private String title;
    
    public int selected;
    
    public MenuItems(String string, String[] strings, int n) {
        // A null list returns early, leaving items and title null, so callers must check items
        // before use.
        if (strings == null) {
           return;
        }
        
        this.items = new TextPager[strings.length];
        this.title = string;
        int i = 0;
        int j = strings.length; 
        for (; i < j; i++) {
            TextPager textPager = new TextPager(strings[i], n - 2, -1);
            items[i] = textPager;
        }
    }
}
