/*
 * Holds a Failure outcome for a devices operation inside a ServiceHolder.
 */
package com.pritabex.app.data.repository

class DevicesFailed(outcome: Failure) : ServiceHolder(outcome)
