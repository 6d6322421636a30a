// Stand-in for the R class that Android's build tools generate for WorkManager's AAR (there is no
// such tool here). It holds the one resource WorkManager reads; res/values/public.xml pins its id.
package androidx.work;

public final class R {
    private R() {}

    public static final class bool {
        public static int workmanager_test_configuration = 0x7f040000;
        private bool() {}
    }
}
