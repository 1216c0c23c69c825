package unnamed;

/**
 * Something that animates a scene group and is released with it.
 */
public interface Controller {
    /**
     * Frees what the controller holds.
     */
    public void dispose();
}
