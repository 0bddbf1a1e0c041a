package de.evlator.tvdirekt.util;

public class Statics {

	// Speichernbereich von Einstellungen für die Abfrage von Permissions
    public static final String PREFERENCES_PERMISSIONS = "preferences_permissions";

    // Permissions und die zugehörigen Request-Codes für die Permission-Anfrage
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String PERMISSION_CAMERA = "android.permission.CAMERA";
    /**
     * Request codes must stay distinct, so the permission result callback can tell which request
     * it belongs to.
     */
    public static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    public static final int REQUEST_CODE_PERMISSION_CAMERA = 1;

    
}
