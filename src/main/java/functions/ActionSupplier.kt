/*
 * A value read at the moment it is needed, such as the icon size a tracking event reports.
 */
package functions

typealias ActionSupplier<T> = () -> T
