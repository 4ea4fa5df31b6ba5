/*
 * Declares no members, so implementing it adds no methods to a class.
 */
package app.clipboard;

public interface ClipboardEvent {}
