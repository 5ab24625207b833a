/*
 * Checks that BeanConvert.assign copies values from a source object into a target by matching
 * annotation names. Class-level name lists pair fields that share a name, and a field-level
 * annotation maps a differently named field across, including when the target's annotations sit on
 * its superclass. Two assigns run in sequence, and the second reads values the first produced.
 */
package com.sydanor.common

import com.sydanor.common.utils.convert.BeanConvert
import com.sydanor.common.utils.convert.exp.ExportValue
import com.sydanor.common.utils.convert.exp.ExportValues
import com.sydanor.common.utils.convert.imp.ImportValue
import com.sydanor.common.utils.convert.imp.ImportValues
import org.junit.Assert.assertEquals
import org.junit.Test

class BeanConvertTest {

    @ExportValues(names = ["deviceId", "deviceName"])
    class ServerPo {
        @JvmField var deviceId: String? = null
        @JvmField var deviceName: String? = null
        @ExportValue(name = "firmwareVersion")
        @JvmField var version: String? = null
    }

    @ImportValues(names = ["deviceId", "deviceName"])
    open class LocalDevice {
        var deviceId: String? = null
        var deviceName: String? = null
        /**
         * The source field version reaches this property through the shared name firmwareVersion,
         * not through its field name.
         */
        @ImportValue(name = "firmwareVersion")
        var firmware: String? = null
    }

    /** Devices are subclasses of the annotated base class, as the net package's devices are. */
    class LocalWifiDevice : LocalDevice()

    /**
     * Has no class-level export list, so each field is matched only through its own annotation
     * name.
     */
    class LocalCache {
        @ExportValue(name = "deviceId") @JvmField var id: String? = null
        @ExportValue(name = "deviceName") @JvmField var name: String? = null
    }

    @Test
    fun importsAnnotatedValuesAndExportsThemBack() {
        val po = ServerPo().apply { deviceId = "d1"; deviceName = "Lamp"; version = "1.2.0" }
        val device = LocalWifiDevice()
        BeanConvert().assign(device, po)
        assertEquals("d1", device.deviceId)
        assertEquals("Lamp", device.deviceName)
        assertEquals("1.2.0", device.firmware)

        // LocalCache exports no firmwareVersion, so only deviceId and deviceName are checked on
        // this target.
        val back = LocalDevice()
        BeanConvert().assign(back, LocalCache().apply { id = device.deviceId; name = device.deviceName })
        assertEquals("d1", back.deviceId)
        assertEquals("Lamp", back.deviceName)
    }
}
