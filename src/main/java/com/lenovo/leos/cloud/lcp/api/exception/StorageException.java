/*
 * An IOException subtype with no message and no extra state.
 */
package com.lenovo.leos.cloud.lcp.api.exception;

import java.io.IOException;

public class StorageException extends IOException
{
}
