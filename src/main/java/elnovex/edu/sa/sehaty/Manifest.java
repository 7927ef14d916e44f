/*
 * Holds four custom permission name strings as constants in a nested permission class, so code can
 * refer to them by field name.
 */
package elnovex.edu.sa.sehaty;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE= "com.javapapers.android.permission.C2D_MESSAGE";
        public static final String READ_PHONE_STATE = "com.javapapers.android.permission.READ_PHONE_STATE";
        public static final String CAMERA = "com.javapapers.android.permission.CAMERA";
        public static final String RECORD_AUDIO= "com.javapapers.android.permission.RECORD_AUDIO";
    }
}
