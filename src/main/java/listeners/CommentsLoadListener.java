package listeners;

/**
 * Asked by the comment list when its last row is shown, to load comments older than that row.
 */
public interface CommentsLoadListener {
    /** time: the "created" time, in seconds, of the oldest comment shown. */
    void loadCommentsBefore(long time);
}
