package unnamed;

/**
 * Default renderer type with no behavior beyond RendererBase.
 */
public final class GlDefaultRenderer extends RendererBase {
}
