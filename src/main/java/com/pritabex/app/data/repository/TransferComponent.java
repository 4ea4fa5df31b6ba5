/*
 * Empty interface with no members, so implementing it requires nothing.
 */
package com.pritabex.app.data.repository;

public interface TransferComponent {
}
