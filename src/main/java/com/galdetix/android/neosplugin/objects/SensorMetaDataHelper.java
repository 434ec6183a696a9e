/*
 * Declares an empty final class with no members.
 */
package com.galdetix.android.neosplugin.objects;

public final class SensorMetaDataHelper {
}
