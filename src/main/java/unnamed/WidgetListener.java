package unnamed;

/**
 * Told when a layout's focus moves from one widget to another.
 */
public interface WidgetListener {
    /**
     * Both widgets belong to the same layout.
     */
    public void onFocusChanged(GuiWidget oldWidget, GuiWidget newWidget);
}
