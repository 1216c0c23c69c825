package unnamed;

/**
 * What a placed camera asks of the scene it films.
 */
public interface SceneHost {
    /** True when the camera should move to a new place. */
    public boolean isOutsideView();
    /** Places the camera's target anew. */
    public void followAircraft();
}
