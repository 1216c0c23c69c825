package unnamed;

/**
 * Filter deciding which widgets are kept when a caller selects among them.
 */
public interface SampleFilter {
	
	/**
	 * Returns whether the given widget is accepted by this filter.
	 */
	public boolean accept(GuiWidget widget);

}
