/*
 * Registers four notification channels with the system on Android O and later: ride tracking, ride
 * events, ride offers and chat. createNotificationChannels is the only entry point. It builds each
 * channel through a private factory and hands all four to NotificationManager in one call. The
 * factories use API 26 classes, so they must only run after the version check there. The ride
 * tracking channel is quiet and badge-free at default importance. The other three use high
 * importance with lights, vibration, a badge and a bundled raw sound.
 */
package com.lantara.driver.template.utils

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import com.lantara.driver.template.R

class NotificationChannelsHelper{

    companion object {
        /**
         * These are the channel ids that notifications are posted against. The system keys each
         * registered channel by its id, so renaming one creates a new channel rather than updating
         * the old one.
         */
        const val rideTrackingId = "ride_tracking_id"
        const val rideEventsId = "ride_events_id"
        const val rideOffersId = "ride_offers_id"
        const val chatEventsId = "chat_events_id"

        fun createNotificationChannels(context: Context) {
            // Notification channels are available in Android Oreo and higher
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }
            // Initialize each channel
            val rideTrackingChannel = getRideTrackingNotificationChannel(context)
            val rideEventsChannel = getRideEventsNotificationChannel(context)
            val rideOffersChannel = getRideOffersNotificationChannel(context)
            val chatEventsChannel = getChatEventsNotificationChannel(context)

            // getSystemService can return null, in which case no channel is registered and nothing
            // is reported. Registering again with ids that already exist is allowed, so this can
            // run on every start.
            context.getSystemService(NotificationManager::class.java)?.apply {
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                createNotificationChannels(
                    listOf(
                        rideTrackingChannel,
                        rideEventsChannel,
                        rideOffersChannel,
                        chatEventsChannel
                    )
                )
            }
        }

        /**
         * Lint is silenced because the NotificationChannel constructor needs API 26. The SDK check
         * in createNotificationChannels is what keeps this from running on older versions.
         */
        @SuppressLint("NewApi")
        private fun getRideTrackingNotificationChannel(context: Context) : NotificationChannel {
            return NotificationChannel(
                rideTrackingId,
                context.getString(R.string.ride_tracking),
                NotificationManager.IMPORTANCE_DEFAULT
            ).also{
                it.setShowBadge(false)
            }
        }

        @SuppressLint("NewApi")
        private fun getRideEventsNotificationChannel(context: Context) : NotificationChannel {
            return NotificationChannel(
                rideEventsId,
                context.getString(R.string.ride_events),
                NotificationManager.IMPORTANCE_HIGH
            ).also{
                it.enableLights(true)
                it.enableVibration(true)
                it.setShowBadge(true)
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                it.setSound(getDefaultSound(context), audioAttributes)
            }
        }

        @SuppressLint("NewApi")
        private fun getRideOffersNotificationChannel(context: Context) : NotificationChannel {
            return NotificationChannel(
                rideOffersId,
                context.getString(R.string.ride_offers),
                NotificationManager.IMPORTANCE_HIGH
            ).also{
                it.enableLights(true)
                it.enableVibration(true)
                it.setShowBadge(true)
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // Ride offers use the job offer sound, unlike the events and chat channels, which
                // share the general sound.
                it.setSound(getAssignedSound(context), audioAttributes)
            }
        }

        @SuppressLint("NewApi")
        private fun getChatEventsNotificationChannel(context: Context) : NotificationChannel {
            return NotificationChannel(
                chatEventsId,
                context.getString(R.string.chat_messages),
                NotificationManager.IMPORTANCE_HIGH
            ).also{
                it.enableLights(true)
                it.enableVibration(true)
                it.setShowBadge(true)
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                it.setSound(getDefaultSound(context), audioAttributes)
            }
        }

        private fun getDefaultSound(context: Context): Uri{
            return Uri.parse("android.resource://${context.packageName}/${R.raw.lantara_general_notification}")
        }

        private fun getAssignedSound(context: Context): Uri{
            return Uri.parse("android.resource://${context.packageName}/${R.raw.lantara_job_offer}")
        }
    }
}
