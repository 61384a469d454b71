/*
 * Opens and measures a contact's photo. It prefers the three-argument openContactPhotoInputStream,
 * found by reflection, and asks it for the high-resolution image. When that method is not found,
 * it falls back to the public two-argument call. The found Method and a failure flag are kept in
 * static fields, so a lookup that succeeds or throws is not repeated.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ContactPhotoLoader {

    private static Method openPhotoMethod = null;
    private static boolean reflectionFailed = false;

    private static void initPhotoMethod() {
        if (openPhotoMethod == null && !reflectionFailed) {
            try {
                lookupPhotoMethod();
            } catch (Exception e) {
                reflectionFailed = true;
            }
        }
    }

    private static void lookupPhotoMethod() throws NoSuchMethodException {
        Method hdMethod = ContactsContract.Contacts.class.getMethod("openContactPhotoInputStream", new Class[]{
                ContentResolver.class, Uri.class, boolean.class});// 规格参数High-Def
        // Accepted only if public and static, because it is invoked with a null receiver.
        if (Modifier.isPublic(hdMethod.getModifiers()) && Modifier.isStatic(hdMethod.getModifiers())) {
            openPhotoMethod = hdMethod;
        }
    }

    public static InputStream openPhotoStream(Context ctx, long contactId) {
        initPhotoMethod();
        InputStream stream = null;
        Uri contactUri = ContentUris
                .withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, contactId);
        if (openPhotoMethod != null) {
            try {
                // Boolean true requests the high-definition photo. If invoke throws, a warning is
                // logged and null is returned, with no fallback to the two-argument call.
                stream = (InputStream) openPhotoMethod.invoke(null, new Object[]{
                        ctx.getContentResolver(), contactUri, Boolean.valueOf(true)
                });
            } catch (Exception e) {
                LogUtil2.logWarning(e);
            }
        } else {
            stream = ContactsContract.Contacts.openContactPhotoInputStream(
                    ctx.getContentResolver(), contactUri);
        }
        return stream;
    }

    public static int getPhotoSize(Context ctx, long contactId) {
        initPhotoMethod();
        int photoSize = 0;
        // Returns 0 when the contact has no photo stream.
        InputStream photo = openPhotoStream(ctx, contactId);
        if (photo != null) {
            int cur;
            byte[] buffer = new byte[4 * 1024];
            try {
                // Counts bytes by reading 4 KB chunks until read returns -1. A 10,000-byte photo
                // reads as 4096 + 4096 + 1808. A read error keeps the count reached so far, and
                // the stream is closed either way.
                while ((cur = photo.read(buffer)) > 0) {
                    photoSize += cur;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    photo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return photoSize;
    }
}
