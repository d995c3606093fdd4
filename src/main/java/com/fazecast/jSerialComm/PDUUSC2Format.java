/*
 * Builds the hex PDU for one SMS: it rejects long messages, then appends a fixed header, the
 * destination digits in swapped pairs, and each message character as four hex digits.
 */
package com.fazecast.jSerialComm;

// UCS2编码的PDU短信（SMS-SUBMIT，不带短信中心号码，由modem自己选择），最多70个字符
public class PDUUSC2Format {
    // 目标号码（带国家码）
    private String destination;
    // 短信内容
    private String message;

    public PDUUSC2Format(String destination, String message) {
        this.destination = destination;
        this.message = message;
    }

    // 整条PDU，大写十六进制
    public String getString() {
        if (message.length() > 70) {
            throw new IllegalArgumentException("UCS2短信最多70个字符");
        }
        StringBuilder sb = new StringBuilder("001100");
        // The length byte counts the digits before padding, so 13 digits give 0D.
        sb.append(String.format("%02X", destination.length())).append("91");
        // 号码奇数位补F，每两位交换
        String number = destination.length() % 2 == 0 ? destination : destination + "F";
        for (int i = 0; i < number.length(); i += 2) {
            sb.append(number.charAt(i + 1)).append(number.charAt(i));
        }
        // 协议标识00，UCS2编码08，有效期AA（4天），用户数据长度
        sb.append("0008AA").append(String.format("%02X", message.length() * 2));
        // Each UTF-16 char becomes four hex digits, so 你好 gives 4F60597D after the length byte 04.
        for (char c : message.toCharArray()) {
            sb.append(String.format("%04X", (int) c));
        }
        return sb.toString();
    }
}
