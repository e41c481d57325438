/*
 * Subclasses the AndroidX FileProvider without adding or overriding any behaviour.
 */
package com.galdetro.ffm.common;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
