package com.brabeto.vtalkie.camera;

/**
 * Device specific camera quirks a host may report to CameraView. The devices handled so far need
 * none, so it holds nothing yet.
 */
public class DeviceProfile {
}
