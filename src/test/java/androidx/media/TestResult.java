package androidx.media;

/** Test helper: a browsing Result, whose constructor is package-private, that keeps what was sent. */
public class TestResult<T> extends MediaBrowserServiceCompat.Result<T> {
    public T sent;

    public TestResult() {
        super("test");
    }

    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
