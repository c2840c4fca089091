/*
 * Builds the app's device-link object graph: the shared DeviceLinkSession, one SessionCoordinator,
 * one DeviceHighSpeedLink and one DeviceLinkGpsController, the repositories built on them, and the
 * use cases that wrap each repository. Fields are set up in the order they are declared, so each
 * repository must come after the ones it is given: connection, then device, then find; received
 * files before transfer. The connection repository is the exception, because its wind-down
 * callback reads the transfer, cast and touch repositories only when it is called. Every
 * repository that takes a dispatcher is given Dispatchers.IO.
 */
package com.brivaza.airpush.phone.di

import android.content.Context

import com.brivaza.airpush.data.DefaultFindRepository
import com.brivaza.airpush.data.received.RoomReceivedFilesRepository
import com.brivaza.airpush.devicelink.DeviceHighSpeedLink
import com.brivaza.airpush.devicelink.DeviceLinkCastRepository
import com.brivaza.airpush.devicelink.DeviceLinkConnectionRepository
import com.brivaza.airpush.devicelink.DeviceLinkDeviceRepository
import com.brivaza.airpush.devicelink.DeviceLinkGpsController
import com.brivaza.airpush.devicelink.DeviceLinkNetworkShareRepository
import com.brivaza.airpush.devicelink.DeviceLinkSession
import com.brivaza.airpush.devicelink.DeviceLinkTouchRepository
import com.brivaza.airpush.devicelink.DeviceLinkTransferRepository
import com.brivaza.airpush.devicelink.SessionCoordinator
import com.brivaza.airpush.domain.AcceptIncomingTransferUseCase
import com.brivaza.airpush.domain.CancelScanNearbyUseCase
import com.brivaza.airpush.domain.CancelTransferUseCase
import com.brivaza.airpush.domain.CaptureShareTargetUseCase
import com.brivaza.airpush.domain.CastRepository
import com.brivaza.airpush.domain.ClearDeviceHistoryUseCase
import com.brivaza.airpush.domain.ConnectDeviceUseCase
import com.brivaza.airpush.domain.ConnectHighSpeedUseCase
import com.brivaza.airpush.domain.ConnectionRepository
import com.brivaza.airpush.domain.DeleteReceivedFilesUseCase
import com.brivaza.airpush.domain.DeviceRepository
import com.brivaza.airpush.domain.DisconnectDeviceUseCase
import com.brivaza.airpush.domain.DownloadDeviceLogUseCase
import com.brivaza.airpush.domain.EnterTouchSessionUseCase
import com.brivaza.airpush.domain.ExitTouchSessionUseCase
import com.brivaza.airpush.domain.FindRepository
import com.brivaza.airpush.domain.IsShareTargetCurrentUseCase
import com.brivaza.airpush.domain.LoadPairedClassicDevicesUseCase
import com.brivaza.airpush.domain.LoadReceivedFilesUseCase
import com.brivaza.airpush.domain.NetworkShareRepository
import com.brivaza.airpush.domain.ObserveCastUseCase
import com.brivaza.airpush.domain.ObserveClipboardEventsUseCase
import com.brivaza.airpush.domain.ObserveConnectionUseCase
import com.brivaza.airpush.domain.ObserveDeviceHistoryUseCase
import com.brivaza.airpush.domain.ObserveDeviceSettingEventsUseCase
import com.brivaza.airpush.domain.ObserveFindLocationUseCase
import com.brivaza.airpush.domain.ObserveGpsShareStateUseCase
import com.brivaza.airpush.domain.ObserveHighSpeedConnectionUseCase
import com.brivaza.airpush.domain.ObserveHighSpeedStatusUseCase
import com.brivaza.airpush.domain.ObserveNearbyDevicesUseCase
import com.brivaza.airpush.domain.ObserveSelectedDeviceUseCase
import com.brivaza.airpush.domain.ObserveTransferUseCase
import com.brivaza.airpush.domain.QueryTrajectoryUseCase
import com.brivaza.airpush.domain.ReceivedFilesRepository
import com.brivaza.airpush.domain.RefreshDeviceUseCase
import com.brivaza.airpush.domain.RejectIncomingTransferUseCase
import com.brivaza.airpush.domain.RemoveDeviceHistoryUseCase
import com.brivaza.airpush.domain.RequestClipboardUseCase
import com.brivaza.airpush.domain.RequestDeviceLocationUseCase
import com.brivaza.airpush.domain.ResumePendingIncomingTransferUseCase
import com.brivaza.airpush.domain.ScanNearbyDevicesUseCase
import com.brivaza.airpush.domain.SeekCastUseCase
import com.brivaza.airpush.domain.SendClipboardUseCase
import com.brivaza.airpush.domain.SendHandwritingUseCase
import com.brivaza.airpush.domain.SendTouchGestureUseCase
import com.brivaza.airpush.domain.SendTransferUseCase
import com.brivaza.airpush.domain.SendWebLinkUseCase
import com.brivaza.airpush.domain.SetCastPlayingUseCase
import com.brivaza.airpush.domain.SetConnectionForegroundUseCase
import com.brivaza.airpush.domain.SetDeviceWallpaperUseCase
import com.brivaza.airpush.domain.SetFindRingUseCase
import com.brivaza.airpush.domain.SetGpsSharingEnabledUseCase
import com.brivaza.airpush.domain.ShareNetworkUseCase
import com.brivaza.airpush.domain.StartCastUseCase
import com.brivaza.airpush.domain.StopCastUseCase
import com.brivaza.airpush.domain.StopNetworkShareUseCase
import com.brivaza.airpush.domain.SubmitDeviceFeedbackUseCase
import com.brivaza.airpush.domain.TouchRepository
import com.brivaza.airpush.domain.TransferRepository
import com.brivaza.airpush.domain.UpdateDeviceSettingUseCase
import com.brivaza.airpush.phone.device.AppDeviceHistoryGateway
import com.brivaza.airpush.phone.device.AppDeviceSupportGateway

import kotlinx.coroutines.Dispatchers

/**
 * Consent is passed as a function rather than a Boolean, so the connection repository reads the
 * current answer each time it calls it. Each graph makes its own coordinator, link, controller and
 * repositories, but all graphs use the single shared session.
 */
class DeviceLinkGraph(applicationContext: Context, hasBackgroundConnectionConsent: () -> Boolean) {
    /**
     * apply runs initialize on DeviceLinkSession.shared and then returns that same object, so this
     * field is the shared session itself. It must be set before findRepository, which reads its
     * verifiedMessages.
     */
    val deviceLinkSession = DeviceLinkSession.shared.apply { initialize(applicationContext) }
    /**
     * This one coordinator instance is handed to the connection, transfer, cast and touch
     * repositories, so all four share it.
     */
    val sessionCoordinator = SessionCoordinator()
    /**
     * This one link instance is shared by the connection, transfer and cast repositories.
     */
    val highSpeedLink = DeviceHighSpeedLink(applicationContext)
    /**
     * Shared by the connection and touch repositories.
     */
    val gpsController = DeviceLinkGpsController(applicationContext)
    /**
     * Private and shared by the connection and device repositories, so both work against the same
     * gateway instance.
     */
    private val deviceHistoryGateway = AppDeviceHistoryGateway(applicationContext)
    /**
     * prepareForConnectionChange reads touchRepository, transferRepository and castRepository, which
     * are declared further down. It must not run before construction finishes. Until then those
     * fields are null and the casts would throw.
     */
    val connectionRepository: ConnectionRepository = DeviceLinkConnectionRepository(
        context = applicationContext,
        sessionCoordinator = sessionCoordinator,
        highSpeedLink = highSpeedLink,
        gpsController = gpsController,
        hasBackgroundConnectionConsent = hasBackgroundConnectionConsent,
        deviceHistoryGateway = deviceHistoryGateway,
        // Touch, then transfer, then cast wind down on the old connection; each later step still runs
        // when an earlier one fails, and the most recent failure is rethrown.
        prepareForConnectionChange = { sendToOldConnection, deadlineElapsedMillis ->
            runCatching {
                (touchRepository as DeviceLinkTouchRepository).prepareForConnectionChange(sendToOldConnection)
            }
                .onFailure {
                    // Touch wind-down failed, but transfer is still tried before anything is
                    // rethrown. Example: touch throws A and transfer throws B; cast still runs,
                    // then B is thrown and A is dropped.
                    runCatching {
                        (transferRepository as DeviceLinkTransferRepository)
                            .prepareForConnectionChange(sendToOldConnection, deadlineElapsedMillis)
                    }
                        .onFailure {
                            (castRepository as DeviceLinkCastRepository).prepareForConnectionChange(deadlineElapsedMillis)
                            // Both touch and transfer failed, and this rethrows the transfer
                            // failure. If the cast call just above also throws, that cast
                            // exception propagates instead and this line is never reached.
                            throw it
                        }
                    (castRepository as DeviceLinkCastRepository).prepareForConnectionChange(deadlineElapsedMillis)
                    // Only touch failed. Its exception is rethrown after cast has run. Throwing
                    // here also ends the lambda, so the transfer and cast calls below do not run a
                    // second time.
                    throw it
                }
            runCatching {
                (transferRepository as DeviceLinkTransferRepository)
                    .prepareForConnectionChange(sendToOldConnection, deadlineElapsedMillis)
            }
                .onFailure {
                    (castRepository as DeviceLinkCastRepository).prepareForConnectionChange(deadlineElapsedMillis)
                    // Touch succeeded and transfer failed, so cast runs and the transfer failure
                    // is rethrown. When nothing fails, the final cast call below is the only cast
                    // call that runs.
                    throw it
                }
            (castRepository as DeviceLinkCastRepository).prepareForConnectionChange(deadlineElapsedMillis)
        },
        ioDispatcher = Dispatchers.IO
    )
    /**
     * Built on the connection repository and the shared history gateway, so it must stay after
     * both.
     */
    val deviceRepository: DeviceRepository = DeviceLinkDeviceRepository(
        connectionRepository = connectionRepository,
        deviceHistoryGateway = deviceHistoryGateway,
        deviceSupportGateway = AppDeviceSupportGateway(applicationContext),
        ioDispatcher = Dispatchers.IO
    )
    /**
     * Arguments are positional: context, connection, device, the session's verified message
     * source, then the dispatcher. verifiedMessages is read once, here at construction.
     */
    val findRepository: FindRepository = DefaultFindRepository(
        applicationContext,
        connectionRepository,
        deviceRepository,
        deviceLinkSession.verifiedMessages,
        Dispatchers.IO
    )
    /**
     * Room-backed store of received files. It must come before transferRepository, which is given
     * this same instance.
     */
    val receivedFilesRepository: ReceivedFilesRepository = RoomReceivedFilesRepository(
        applicationContext,
        Dispatchers.IO
    )
    /**
     * Must stay a DeviceLinkTransferRepository, or the cast in prepareForConnectionChange throws
     * ClassCastException.
     */
    val transferRepository: TransferRepository = DeviceLinkTransferRepository(
        context = applicationContext,
        sessionCoordinator = sessionCoordinator,
        highSpeedLink = highSpeedLink,
        receivedFilesRepository = receivedFilesRepository,
        ioDispatcher = Dispatchers.IO
    )
    /**
     * Must stay a DeviceLinkCastRepository for the same cast in prepareForConnectionChange.
     */
    val castRepository: CastRepository =
        DeviceLinkCastRepository(applicationContext, sessionCoordinator, highSpeedLink, Dispatchers.IO)
    /**
     * Must stay a DeviceLinkTouchRepository for the same cast in prepareForConnectionChange.
     */
    val touchRepository: TouchRepository =
        DeviceLinkTouchRepository(sessionCoordinator, gpsController, Dispatchers.IO)
    /**
     * Gets only a dispatcher, with no coordinator, link or context. It is not part of the
     * connection-change wind-down either.
     */
    val networkShareRepository: NetworkShareRepository =
        DeviceLinkNetworkShareRepository(Dispatchers.IO)

    /**
     * From here on each use case wraps exactly one repository. They are declared after all the
     * repositories, so none is given a repository field that is not yet set. These two
     * share-target use cases both go through the transfer repository.
     */
    val captureShareTargetUseCase = CaptureShareTargetUseCase(transferRepository)
    val isShareTargetCurrentUseCase = IsShareTargetCurrentUseCase(transferRepository)
    /**
     * These connection use cases all share the single connectionRepository, so connecting,
     * disconnecting, high-speed, GPS sharing and foreground state all act on one instance.
     */
    val observeConnectionUseCase = ObserveConnectionUseCase(connectionRepository)
    val connectDeviceUseCase = ConnectDeviceUseCase(connectionRepository)
    val disconnectDeviceUseCase = DisconnectDeviceUseCase(connectionRepository)
    val observeHighSpeedConnectionUseCase = ObserveHighSpeedConnectionUseCase(connectionRepository)
    val observeHighSpeedStatusUseCase = ObserveHighSpeedStatusUseCase(connectionRepository)
    val connectHighSpeedUseCase = ConnectHighSpeedUseCase(connectionRepository)
    val observeGpsShareStateUseCase = ObserveGpsShareStateUseCase(connectionRepository)
    val setGpsSharingEnabledUseCase = SetGpsSharingEnabledUseCase(connectionRepository)
    val setConnectionForegroundUseCase = SetConnectionForegroundUseCase(connectionRepository)
    /**
     * Device use cases wrap deviceRepository, which itself depends on the connection repository
     * and the history gateway set up above.
     */
    val observeSelectedDeviceUseCase = ObserveSelectedDeviceUseCase(deviceRepository)
    val observeNearbyDevicesUseCase = ObserveNearbyDevicesUseCase(deviceRepository)
    val observeDeviceHistoryUseCase = ObserveDeviceHistoryUseCase(deviceRepository)
    val scanNearbyDevicesUseCase = ScanNearbyDevicesUseCase(deviceRepository)
    val loadPairedClassicDevicesUseCase = LoadPairedClassicDevicesUseCase(deviceRepository)
    val cancelScanNearbyUseCase = CancelScanNearbyUseCase(deviceRepository)
    val removeDeviceHistoryUseCase = RemoveDeviceHistoryUseCase(deviceRepository)
    val clearDeviceHistoryUseCase = ClearDeviceHistoryUseCase(deviceRepository)
    val refreshDeviceUseCase = RefreshDeviceUseCase(deviceRepository)
    val observeDeviceSettingEventsUseCase = ObserveDeviceSettingEventsUseCase(deviceRepository)
    val updateDeviceSettingUseCase = UpdateDeviceSettingUseCase(deviceRepository)
    val setDeviceWallpaperUseCase = SetDeviceWallpaperUseCase(deviceRepository)
    val downloadDeviceLogUseCase = DownloadDeviceLogUseCase(deviceRepository)
    val submitDeviceFeedbackUseCase = SubmitDeviceFeedbackUseCase(deviceRepository)
    /**
     * Find use cases go through findRepository, which was built from the connection and device
     * repositories and the session's verified messages.
     */
    val observeFindLocationUseCase = ObserveFindLocationUseCase(findRepository)
    val requestDeviceLocationUseCase = RequestDeviceLocationUseCase(findRepository)
    val queryTrajectoryUseCase = QueryTrajectoryUseCase(findRepository)
    val setFindRingUseCase = SetFindRingUseCase(findRepository)
    /**
     * Transfer and clipboard use cases share transferRepository, the same instance that is wound
     * down first after touch when the connection changes.
     */
    val observeTransferUseCase = ObserveTransferUseCase(transferRepository)
    val observeClipboardEventsUseCase = ObserveClipboardEventsUseCase(transferRepository)
    val observeCastUseCase = ObserveCastUseCase(castRepository)
    val sendTransferUseCase = SendTransferUseCase(transferRepository)
    val sendClipboardUseCase = SendClipboardUseCase(transferRepository)
    val sendWebLinkUseCase = SendWebLinkUseCase(transferRepository)
    val requestClipboardUseCase = RequestClipboardUseCase(transferRepository)
    val acceptIncomingTransferUseCase = AcceptIncomingTransferUseCase(transferRepository)
    val rejectIncomingTransferUseCase = RejectIncomingTransferUseCase(transferRepository)
    val cancelTransferUseCase = CancelTransferUseCase(transferRepository)
    val resumePendingIncomingTransferUseCase = ResumePendingIncomingTransferUseCase(transferRepository)
    /**
     * These use cases read and delete through the same ReceivedFilesRepository that
     * transferRepository was given.
     */
    val loadReceivedFilesUseCase = LoadReceivedFilesUseCase(receivedFilesRepository)
    val deleteReceivedFilesUseCase = DeleteReceivedFilesUseCase(receivedFilesRepository)
    /**
     * Cast controls go through castRepository, the same instance that is always wound down last
     * during a connection change.
     */
    val startCastUseCase = StartCastUseCase(castRepository)
    val setCastPlayingUseCase = SetCastPlayingUseCase(castRepository)
    val seekCastUseCase = SeekCastUseCase(castRepository)
    val stopCastUseCase = StopCastUseCase(castRepository)
    /**
     * Touch session use cases share touchRepository, the first repository the connection-change
     * callback winds down.
     */
    val enterTouchSessionUseCase = EnterTouchSessionUseCase(touchRepository)
    val sendTouchGestureUseCase = SendTouchGestureUseCase(touchRepository)
    val sendHandwritingUseCase = SendHandwritingUseCase(touchRepository)
    val exitTouchSessionUseCase = ExitTouchSessionUseCase(touchRepository)
    /**
     * Network sharing goes through the one repository that the connection-change callback never
     * touches.
     */
    val shareNetworkUseCase = ShareNetworkUseCase(networkShareRepository)
    val stopNetworkShareUseCase = StopNetworkShareUseCase(networkShareRepository)
}
