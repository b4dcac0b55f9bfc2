/*
 * A callback that an ad unit runs once its view is on screen.
 */
package callback

typealias ActionSupplier = () -> Unit
