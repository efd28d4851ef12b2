/*
 * Declares an empty final class with no fields or methods in the updater package.
 */
package com.dorririo.staff.updater;

public final class UpdateSupport$$ExternalSyntheticBackport0 {}
