/*
 * Rebuilds a message that arrives split over several BLE packages. hasNext stores each CRC-checked
 * package by its index and returns false on the last one, and getData then joins the payloads in
 * index order and clears the store.
 */
package com.sydanor.net.lan.ble.parser

import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.common.utils.toJson
import com.sydanor.net.lan.ble.pojo.BlePackage

/**
 *     desc   : ble 的分包 在同一个包里面数据都是有序的（ 计数从 0开始，然后递增）
 */
class BleAssemblyPkgParser {

    private  val pkgsMap = mutableMapOf<Int, BlePackage>()

    /**
     * 是不是还有下一包 如果是最后一包 返回false 之后调用 getData 获取拼装好的数据
     */
    @Synchronized
    @Throws(CRC8VerifyException::class, BlePackageOrderConfusionExecption::class)
    fun hasNext(pkg: BlePackage): Boolean {
        // The sequence number with bit 0x80 toggled serves as the count; a value of 0 starts a new
        // message.
        val pkgCount = Conversion.byteStrToInt(pkg.pkgSn) xor 0x80

        //重新计数了
        if(pkgCount == 0){
            // The reset runs before the CRC check, so a corrupt first package still discards
            // earlier packages.
            destory()
        }

        if (pkg.verifyCrc8().not()) {
            throw CRC8VerifyException(pkg.toHexCmd(), "CRC8验证错误,数据可能在传输过程中缺失")
        }


        // Packages are keyed by index, so a repeated index overwrites the earlier one and does not
        // grow the count.
        pkgsMap[pkg.pkgIndex] = pkg

        //如果是最后一包
        if (pkg.isLastPkg) {
            // For example, a last package with count 2 needs exactly three stored packages.
            if (pkgsMap.size != pkgCount + 1) {
                throw BlePackageOrderConfusionExecption("包顺序错乱,返回的包顺序已经无法判断")
            }
            return false
        }

        return true
    }

    /**
     * 最终拼装的数据
     */
    @Synchronized
    fun getData(): String{

        val sb =  StringBuilder()
        pkgsMap.values.sortedBy {
            it.pkgIndex
        }.also {
            Lg.d("最终的Ble分包:${it.toJson()}")
        }.forEach {
            sb.append(it.data)
        }
        destory()
        return sb.toString()
    }

    fun destory(){
        pkgsMap.clear()
    }
}
