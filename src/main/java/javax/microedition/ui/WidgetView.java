/*
 * Marker type that declares nothing beyond what it inherits from ViewProvider.
 */
package javax.microedition.ui;

public interface WidgetView extends ViewProvider {
}
