/*
 * Runs the update check and turns any thrown exception into a failed Result.
 */
package com.lanlero.campaign

import com.lanlero.campaign.common.AppRelease
import com.lanlero.campaign.common.Updater

internal fun MainActivity.checkForUpdateResult(): Result<AppRelease> = runCatching { Updater.check(this) }
