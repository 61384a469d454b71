/*
 * An ImageInfo whose getKind reports 1 instead of 0.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

public class TypedImageInfo extends ImageInfo
{
  public int getKind()
  {
    return 1;
  }
}
