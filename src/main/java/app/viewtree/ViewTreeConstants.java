package app.viewtree;

/**
 * Resource ID of the view tag that holds the view tree's view-model-store owner.
 */
public abstract class ViewTreeConstants {
    /**
     * Hard-coded literal; tag lookups only work while it equals the generated resource ID.
     */
    public static final int view_tree_view_model_store_owner = 2131296926;
}
