/*
 * Builds a custom radio frame by bit-reversing, CRC-protecting and twice whitening a payload, and
 * also splits raw advertisement bytes into their length-prefixed structures. A third job is
 * broadcasting a frame as manufacturer data through the Android LE advertiser.
 * get_whitening_payload drives the private helpers, and whitening_init seeds the 7-bit registers
 * that whitenging_encode steps through whitening_output. One callback instance serves both
 * startAdvertising and stopAdvertising.
 */
package com.sydanor.net.lan.ble.message;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

public class RF297L {
    private AdvertiseSettings mAdvertiseSettings;
    private AdvertiseData mAdvertiseData;
    /**
     * Passed to both start and stop, since the advertiser identifies which advertisement to stop
     * by this callback object.
     */
    private RF297AdvertiseCallback rf297AdvertiseCallback;

    RF297L()
    {
        rf297AdvertiseCallback = new RF297AdvertiseCallback();
    }

    /**
     * Walks the length-prefixed AD structures and returns each as its own array, length byte
     * included, or null if none. A zero length byte, or a structure running past the end, stops
     * the walk. Example: 02 01 06 03 03 AA FE 00 yields {02 01 06} and {03 03 AA FE}.
     */
    public byte[][] adDataParse(byte[] advertisedData)
    {
        int index;
        byte num = 0;
        byte[] adLength = new byte[20]; //at most 20 AD structures

        for(int i = 0; i < advertisedData.length; i += (advertisedData[i] & 0xff) + 1)
        {
            if(advertisedData[i] == 0)
                break;
            if(i + (advertisedData[i] & 0xff) >= advertisedData.length)
                break;
            adLength[num++] = advertisedData[i];
        }

        byte[][] adData = new byte[num][];
        for(int i = 0; i < num; i++)
            adData[i] = new byte[(adLength[i] & 0xff) + 1];

        // Structures sit back to back from offset 0, so one running index copies them in order.
        index = 0;
        for(int i = 0; i < num; i++) {
            for(int k = 0; k < adData[i].length; k ++ ) {
                adData[i][k] = advertisedData[index++];
            }
        }

        if(num == 0)
            adData = null;

        return adData;
    }

    /**
     * 获取发送消息设置参数
     *
     * @return AdvertiseSettings （广播模式：低延迟；超时：0）
     */
    private AdvertiseSettings buildAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        // A timeout of 0 keeps advertising until stopAdvertising is called.
        settingsBuilder.setTimeout(0x0);
        return settingsBuilder.build();
    }

    /**
     * 获取广播数据（厂商数据部分）
     *
     * @return AdvertiseData
     */
    private AdvertiseData buildAdvertiseData(byte[] frame) {

        AdvertiseData.Builder advDataBuilder = new AdvertiseData.Builder();
        advDataBuilder.setIncludeDeviceName(false);

        // The frame overwrites the start of a 24-byte buffer prefilled with 1..24, so shorter
        // frames are padded with that sequence, and frames over 24 bytes make arraycopy throw.
        byte[] sendData = new byte[24];
        for(byte i = 0; i < 24; i++)
            sendData[i] = (byte) (i+1);

        System.arraycopy(frame, 0, sendData, 0,frame.length);
        advDataBuilder.addManufacturerData(0x0000FFF0, sendData);

        return advDataBuilder.build();
    }


    private class RF297AdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            System.out.printf("发送成功！！\n");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            System.out.printf("发送失败！！\n");
        }
    }

    public void startAdvertising(BluetoothLeAdvertiser bluetoothLeAdvertiser, byte[] frame)
    {
        mAdvertiseSettings = buildAdvertiseSettings();
        mAdvertiseData = buildAdvertiseData(frame);
        bluetoothLeAdvertiser.startAdvertising(mAdvertiseSettings, mAdvertiseData, rf297AdvertiseCallback);
    }

    public void stopAdvertising(BluetoothLeAdvertiser bluetoothLeAdvertiser){
        if (bluetoothLeAdvertiser != null){
            bluetoothLeAdvertiser.stopAdvertising(rf297AdvertiseCallback);
        }
    }

    private void whitening_init(int channel, int[] whitening_reg)
    {
        int i;
        // Position 0 is always 1 and positions 1..6 take channel bits 5..0. For example, channel
        // 37 (100101) gives 1,1,0,0,1,0,1.
        whitening_reg[0] = 1;
        for(i = 1; i < 7; i++)
            whitening_reg[i] = (channel >>(6 - i)) & 0x01;
    }

    private int whitening_output(int[] reg)
    {
        int res, ret;
        // One step: the old reg[6] is emitted and fed back into reg[0], and reg[4] receives reg[3]
        // xor reg[6].
        res = reg[3] ^ reg[6];
        ret = reg[6];
        reg[3] = reg[2];
        reg[2] = reg[1];
        reg[1] = reg[0];
        reg[0] = ret;
        reg[6] = reg[5];
        reg[5] = reg[4];
        reg[4] = res;
        return ret;
    }

    private byte[] whitenging_encode(byte[] data, int[] reg)
    {
        int i, j;
        int value = 0;
        // Bits are whitened least significant first, one register step per bit. The array changes
        // in place, and reg keeps its advanced state.
        for(i = 0; i < data.length; i++){
            value = 0;
            for(j = 0; j < 8; j++){
                int temp = data[i] >> j & 0x01;
                value += (temp ^ whitening_output(reg)) << j;
            }
            data[i] = (byte) (value & 0xff);
        }
        return data;
    }

    /*
     * CRC-16, poly 0x1021, init 0xFFFF, over the payload in reverse byte
     * order followed by the bit-reversed mac; the result is bit-reversed
     * and xored with 0xFFFF.
     */
    private int check_crc16(byte[] data, byte[] recv_mac)
    {
        int i, j;
        int check = 0xffff;
        byte temp;
        int data_len = data.length;
        int mac_len = recv_mac.length;

        for(i = 0; i < data_len; i++){
            temp = data[data_len - 1 - i];
            // Masking to 16 bits removes the byte's sign extension. Bits the inner loop shifts
            // above bit 15 are dropped by this mask at the next byte or ignored by invert_16.
            check = ((check ^ temp << 8) & 0xffff);
            for(j = 0; j < 8; j++){
                if((check & 0x8000) != 0){
                    check = ((check << 1) ^ 0x1021);
                }
                else{
                    check = check << 1;
                }
            }
        }
        for(i = 0; i < mac_len; i++){
            check = ((check ^ invert_8(recv_mac[i]) << 8) & 0xffff);
            for(j = 0; j < 8; j++){
                if((check & 0x8000) != 0){
                    check = ((check << 1) ^ 0x1021);
                }
                else{
                    check = check << 1;
                }
            }
        }

        check = invert_16(check);
        check = check ^ 0xffff;

        return check;
    }


    public byte[] get_whitening_payload(byte channel, byte[] payload, byte[] mac)
    {
        int[] reg_data = new int[7];
        int[] reg_payload = new int[7];

        whitening_init(channel, reg_data);		//data reg init
        // Seed 0x3f sets all seven positions to 1.
        whitening_init(0x3f, reg_payload);		//payload reg init

        //1. add header
        //2. payload content reverse order
        //3. add mac after payload
        //4. header + payload bits reverse
        //5. crc check sum
        //6. payload + mac + crc 白化
        //7. header+payload+mac+crc whitening

        int data_len = 15 + 3 + payload.length + mac.length + 2;		//header+payload+mac+crc16
        // The 15 leading zero bytes are whitened but not returned, and they advance the channel
        // register 120 steps before the header. Example: a 5-byte payload and a 5-byte mac give 30
        // bytes here and 15 returned.
        byte[] data_frame = new byte[data_len];
        data_frame[15] = (byte)0x71;
        data_frame[16] = (byte)0x0f;
        data_frame[17] = (byte)0x55;
        for(int i = 0; i < payload.length; i++){
            data_frame[18+i] = payload[payload.length-i-1];		//payload data reverse order
        }
        for(int i = 0; i < mac.length; i++){
            data_frame[payload.length+18+i] = mac[i];
        }

        //header&payload 比特翻转
        for(int i = 0; i < payload.length+3; i++){
            // Only header and payload bytes are bit-reversed; the mac stays as given.
            data_frame[15+i] = invert_8(data_frame[15+i]);
        }
        // The CRC is taken over the original payload and mac, not the frame, and is stored low
        // byte first.
        int crc_value = check_crc16(payload, mac);
        data_frame[payload.length+18+mac.length+0] = (byte)(crc_value&0xff);
        data_frame[payload.length+18+mac.length+1] = (byte)((crc_value>>8)&0xff);



        //payload & mac & crc 白化
        byte[] temp = new byte[data_len-15-3];
        // Payload, mac and crc get the 0x3f whitening here, then a second layer with the channel
        // register.
        System.arraycopy(data_frame, 18, temp, 0, temp.length);
        temp = whitenging_encode(temp, reg_payload);
        System.arraycopy(temp, 0, data_frame, 18, temp.length);


        //header + payload + mac + crc 白化
        data_frame = whitenging_encode(data_frame, reg_data);

        //使用的部分... header + payload + mac + crc16
        byte[] ret_data = new byte[payload.length+3+mac.length+2];
        System.arraycopy(data_frame, 15, ret_data, 0, ret_data.length);
        return ret_data;

    }


    /**
     * Reverses the low 16 bits, e.g. 0x0001 becomes 0x8000.
     */
    private int invert_16(int data)
    {
        int i;
        int ret = 0;

        for(i = 0; i < 16; i++){
            if((data & (1 << i)) != 0)
                ret |= 1 << (15 - i);
        }

        return ret & 0xffff;
    }


    /**
     * Reverses one byte's bit order, e.g. 0x71 becomes 0x8E.
     */
    private byte invert_8(byte data)
    {
        byte i;
        byte ret = 0;

        for(i = 0; i < 8; i++){
            if((data & (1 << i)) != 0)
                ret |= 1 << (7 - i);
        }

        return ret;
    }


}
