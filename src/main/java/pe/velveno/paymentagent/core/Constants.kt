/*
 * Holds the shared string keys and numeric IDs: notification channel IDs, notification IDs, work
 * names, speaker start and stop intent actions, and KEY_ names for passing captured payment data
 * between components.
 */
package pe.velveno.paymentagent.core

object Constants {
    const val CHANNEL_ID_FOREGROUND = "velveno_foreground"
    const val CHANNEL_ID_SPEAKER = "velveno_speaker"
    const val CHANNEL_ID_INGEST_RESULT = "velveno_ingest_result"
    const val EXTRA_APP_LINK = "pe.velveno.paymentagent.extra.APP_LINK"
    /**
     * These two IDs differ so the speaker and rearm notifications can both be shown without one
     * replacing the other.
     */
    const val NOTIFICATION_ID_SPEAKER = 4002
    const val NOTIFICATION_ID_SPEAKER_REARM = 4003
    const val WORK_NAME_HEARTBEAT = "heartbeat_worker"
    const val WORK_NAME_HEARTBEAT_NOW = "heartbeat_worker_now"
    const val WORK_NAME_SERVICE_MONITOR = "service_monitor_worker"
    const val WORK_NAME_SPEAKER_MONITOR = "speaker_monitor_worker"
    const val ACTION_START_SPEAKER = "pe.velveno.paymentagent.action.START_SPEAKER"
    const val ACTION_STOP_SPEAKER = "pe.velveno.paymentagent.action.STOP_SPEAKER"

    /**
     * Each value equals its constant's name, so the writer and the reader of a field must both use
     * the same constant.
     */
    const val KEY_RAW_TEXT = "KEY_RAW_TEXT"
    const val KEY_RAW_TITLE = "KEY_RAW_TITLE"
    const val KEY_AMOUNT_RAW = "KEY_AMOUNT_RAW"
    const val KEY_CAPTURED_AT_ISO = "KEY_CAPTURED_AT_ISO"
    const val KEY_LOCAL_ID = "KEY_LOCAL_ID"
    const val KEY_PAYER_NAME = "KEY_PAYER_NAME"
    const val KEY_DEVICE_WALLET_ACCOUNT_ID = "KEY_DEVICE_WALLET_ACCOUNT_ID"
}
