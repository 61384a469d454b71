/*
 * Substitutes the running application's label into strings that hold a DEFAULT placeholder.
 * replaceAppName gets the label from getAppName, which reads it from the shared context through
 * the PackageManager and passes it through sanitizeName.
 */
package com.lenovo.leos.cloud.lcp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;

public final class AppNameHelper {     
  
  /**
   * Replaces every DEFAULT, so "DEFAULT_backup" with the label "Cloud" becomes "Cloud_backup". An
   * empty input, or an empty or missing label, returns the input unchanged.
   */
  public static String replaceAppName(String trackType){
    CharSequence applicationName = getAppName();
    if(!TextUtils.isEmpty(trackType) && !TextUtils.isEmpty(applicationName)){
        return trackType.replace("DEFAULT", applicationName);
      }
    return trackType;
  }

  /**
   * Returns null when no context is available, and an empty string when the label is empty.
   */
  public static CharSequence getAppName() {    
    String name = null;
    Context ctx = ContextUtil.getContext();
    if (ctx != null) {
      PackageManager pm = ctx.getPackageManager();
      name = sanitizeName(pm.getApplicationLabel(ctx.getApplicationInfo()));
    }
    return name;
  }
  
  /**
   * Copies the trimmed label into a builder one character at a time and trims the result; a null
   * or empty label gives an empty string.
   */
  private static String sanitizeName(CharSequence name) {
    if(TextUtils.isEmpty(name))
      return "";
    
    char[] chars = name.toString().trim().toCharArray();
    StringBuilder str = new StringBuilder();
    for(char c:chars){
      if(c<=255 && ((c>='0' && c<='9') || (c>='A' && c<='Z') || (c>='a' && c<='z'))){
        str.append(c);
      } else if(c>255 || c!=12288){
        str.append(c);
      }
    }
    if(str.length()==0){
      return "";
    }
    return str.toString().trim();
  }

}
