package host;

import com.lenovo.weather.provider.ForcastWeaProvider;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device around the app: registers the providers that Android itself (and the
 * external weather app) serves and Robolectric lacks, each under its authority, as the device
 * would have them. Tests (in their set-up) and the start command both call {@link #register()};
 * a further host stand-in is one more line here.
 */
public final class HostStandIns {

    private HostStandIns() {
    }

    public static void register() {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLogProvider.AUTHORITY);
        Robolectric.setupContentProvider(MmsProvider.class, MmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(ForcastWeaProvider.class, "com.lenovo.acwea.ForcastWeaProvider");
        Robolectric.setupContentProvider(ForcastWeaProvider.class, "com.lenovo.acwea.ForcastWeaDBProvider");
    }
}
