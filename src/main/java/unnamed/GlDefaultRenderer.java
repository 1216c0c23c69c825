package unnamed;

/**
 * Default renderer type with no behavior beyond RenderNode.
 */
public final class GlDefaultRenderer extends RenderNode {
}
