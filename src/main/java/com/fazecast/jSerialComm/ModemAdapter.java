/*
 * Sends one SMS text to each number in a list through a modem on a serial port, using the
 * jSerialComm SerialPort API and log4j. startSendForPDU opens the port and, for each non-empty
 * number, calls sendSMSPDU, which encodes the message with PDUUSC2Format and passes AT, AT+CMGF=0,
 * AT+CMGS and the PDU through sendAndRead. startSendForAT uses text mode instead, passing AT,
 * AT+CMGF=1, AT+CMGS and the message through excuteCMD. Both paths read the constructor's fields,
 * open the port at 8N1 and the configured baud rate, and close it in a finally block; main runs
 * the text-mode path.
 */
package com.fazecast.jSerialComm;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ModemAdapter {
    // 目标号码列表
    private String[] destinations;
    // 短信内容
    private String message;
    // 波特率
    private int baudRate;
    // 串口名称
    private String portName;
    String mstr2 = null;
    // 日志变量
    static Logger logger = Logger.getLogger(ModemAdapter.class);
    // ModemAdapter构造函数
    public ModemAdapter(String portName, int baudRate, String destinations[], String message) {
        // The array reference is stored as given, so later changes the caller makes to its entries
        // are seen by the send methods.
        this.destinations = destinations;
        this.message = message;
        this.baudRate = baudRate;
        this.portName = portName;
    }
    
    public boolean startSendForPDU() {
        // Becomes true once at least one non-empty number has gone through sendSMSPDU without an
        // exception.
        boolean sendSuccess = false;
        com.fazecast.jSerialComm.SerialPort comPort = null;
        try {
            comPort = com.fazecast.jSerialComm.SerialPort.getCommPort(portName);
            // 打开串口
            boolean portOpen = comPort.openPort();
            if (portOpen) {
                // 设置串口参数
                comPort.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
                // In semi-blocking mode a read waits up to 100 ms for at least one byte, and the
                // stream reports a timeout with SerialPortTimeoutException, which the read loops
                // catch.
                comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 1200);
                // 打开串口成功后，向各个手机号依次发送短信
                for (String phoneNo : destinations) {
                    // 等待CPU处理时间
                    Thread.sleep(500);
                    if (phoneNo != null && (!"".equals(phoneNo))) {
                        sendSMSPDU(comPort, phoneNo, message);
                        sendSuccess = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, whether from the port, the encoder or a modem ERROR raised by
            // sendAndRead, stops the loop so later numbers are not sent, and the whole call
            // returns false.
            sendSuccess = false;
        } finally {
            // 断开串口
            try {
                if (comPort != null) {
                    // A failure while closing is ignored, so it cannot change the returned result.
                    comPort.closePort();
                }
            } catch (Exception e2) {
            }
        }
        return sendSuccess;
    }
    
    
    
    // 测试发送短信方法可以在这里直接调用
    public static void main(String[] args) {
        String[] phones = new String[] { "8610000000000" };
        // 创建串口发送短信类
        ModemAdapter adapter = new ModemAdapter(args.length > 0 ? args[0] : "COM7", 9600, phones, "This is a test for SMSzzz 11");
        try {
            adapter.startSendForAT();
        }
        catch (Exception e) {
        }
    }

    
    /**
     * Discards only the bytes that available() reports at the moment of the call, so older modem
     * output does not mix into the next reply.
     */
    private void clearbuffer(InputStream instream){
        try {
            int len = instream.available();
            while(len > 0){
                instream.read();
                len--;
            }
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Appends a carriage return to the command, then collects bytes for a fixed two seconds
     * however early the reply ends, so each call takes about 2.1 s. It returns an empty string if
     * an exception occurs before the reply is built.
     */
    public String excuteCMD(OutputStream outputStream, InputStream inputStream, String s){
        String string = "";
        byte[] cmd = s.getBytes();
        try {
            clearbuffer(inputStream);
            outputStream.write(cmd);
            outputStream.write('\r');
            outputStream.flush();
            logger.debug("发送命令：" + s);
            int ch;
            long time = System.currentTimeMillis();
            long endtime = time + 2 * 1000;
            StringBuilder result = new StringBuilder();
            while (System.currentTimeMillis() < endtime){
                try {
                    // Zero bytes are dropped, and each byte becomes one char, so replies are not
                    // decoded as multi-byte text.
                    if ((ch = inputStream.read()) > 0){
                        result.append((char)ch);
                    }
                } catch (SerialPortTimeoutException e) {
                    // 读超时不结束循环
                }
            }
            
            string = result.toString();
            logger.info("reutn value: " + string);
            Thread.sleep(100);
        } catch (Exception e) {
            logger.error(e.toString());
        }
        
        return string;
    }
    
    public boolean startSendForAT() {
        boolean sendSuccess = false;
        com.fazecast.jSerialComm.SerialPort comPort = null;
        try {
            comPort = com.fazecast.jSerialComm.SerialPort.getCommPort(portName);
            // 打开串口
            boolean portOpen = comPort.openPort();
            if (portOpen) {
                // 设置串口参数
                comPort.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
                comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
                
                OutputStream outputStream = comPort.getOutputStream();
                InputStream inputStream = comPort.getInputStream();

                for(String number: destinations){
                    // AT and AT+CMGF=1 are sent again for every entry, before the empty check, so
                    // skipped numbers still cost two command rounds.
                    String string = excuteCMD(outputStream, inputStream, "AT");
                    logger.info("AT result: " + string);
                    string = excuteCMD(outputStream, inputStream, "AT+CMGF=1");
                    logger.info("CMGF result: " + string);
                    if (number == null || "".equals(number)) {
                        continue;
                    }
                    string = excuteCMD(outputStream, inputStream, "AT+CMGS="+number);
                    logger.info("CMGS result: " + string);
                    // If the bare number is rejected, the quoted form is sent and its reply is
                    // discarded. The message is sent next in either case.
                    if(string.contains("ERROR") || string.contains("error")){
                        // 尝试加上双引号
                        excuteCMD(outputStream, inputStream, "AT+CMGS=\"" + number + "\"");
                    }
                    // 每个号码都从完整的短信内容开始
                    String text = message;
                    string = excuteCMD(outputStream, inputStream, text);
                    // While the reply still shows a ">" prompt and the text contains CRLF, the
                    // part after the first CRLF is sent again. Example: "A\r\nB" is sent whole; if
                    // the reply holds ">", "B" is sent; the loop then stops because "B" has no
                    // CRLF.
                    while(string.indexOf(">") != -1){
                        if(text.indexOf("\r\n") < 0)
                            break;
                        
                        text = text.substring(text.indexOf("\r\n") + 2);
                        string = excuteCMD(outputStream, inputStream, text);
                        
                    }
                    
                    // Ctrl+Z (0x1A) ends text input for AT+CMGS. Its reply is not read here.
                    outputStream.write(0x1a);
                    
                    /////////////非常重要////////////////////////////
                    // modem仍在提示输入（"> "）才说明号码被接受
                    if(string != null && string.endsWith("> ")){
                        sendSuccess = true;
                    }
                }

            }
        } catch (Exception e) {
            sendSuccess = false;
            logger.error(e.toString());
        } finally {
            // 断开串口
            if (comPort != null && comPort.isOpen()) {
                comPort.closePort();
            }
        }
        return sendSuccess;
    }

    /**
     * Writes the bytes exactly as given, adding no terminator, then reads for three seconds. If
     * the reply contains "ERROR", it throws with the whole reply, which aborts the caller's
     * sequence.
     */
    private void sendAndRead(SerialPort serialPort, byte[] sendContent) throws Exception {
        try {
            // 向串口发送数据
            OutputStream os = serialPort.getOutputStream();
            InputStream is = serialPort.getInputStream();
            os.write(sendContent);
            os.flush();
            // 读取指令结束时间
            long stopReadingTime = System.currentTimeMillis() + 3000;
            // 读串口返回值
            StringBuilder sb = new StringBuilder();
            int ch;
            // 每条指令3秒后返回
            while (System.currentTimeMillis() < stopReadingTime) {
                try {
                    ch = is.read();
                } catch (SerialPortTimeoutException e) {
                    // 读超时不结束循环
                    continue;
                }
                // Timed-out reads skip this print via continue. Each received byte, including
                // zero, is printed in hex and decimal.
                System.out.println(
                        "----------ch:" + Integer.toHexString(ch) + "|" + ch);
                if (ch > 0) {
                    sb.append((char) ch);
                }
            }
            String cont = sb.toString();
            System.out.println(cont);
            if (cont.contains("ERROR")) {
                throw new Exception(cont);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * UCS2编码
     * 
     * @param destination
     *            目标号码
     * @param message
     *            短信内容
     * @throws Exception
     *             编码、串口操作异常或modem返回错误
     */
    private void sendSMSPDU(SerialPort serialPort,
            String destination, String message)
            throws Exception {
                PDUUSC2Format pu = new PDUUSC2Format(destination, message);
                String sContent = pu.getString();
                // 长度
                int len = (sContent.length() - 2) / 2;
                String cstemp;

                // 下发AT命令，若有响应，说明modem正常
                cstemp = "AT";
                cstemp += "\r";
                sendAndRead(serialPort, cstemp.getBytes());
                System.out.println("------ModemAdapter---------1----");
                delayTime();
                delayTime();

                // 设置为PDU模式
                cstemp = "AT+CMGF=0";
                cstemp += "\r";
                sendAndRead(serialPort, cstemp.getBytes());
                System.out.println("------ModemAdapter---------2----");
                delayTime();
                // 按照pdu编码指定发送的PDU长度
                cstemp = "AT+CMGS=" + len;
                cstemp += "\r";
                sendAndRead(serialPort, cstemp.getBytes());
                System.out.println("------ModemAdapter---------3----");
                delayTime();
               
                // 写入短信内容，以<ctrl+z>结束
                sendAndRead(serialPort, sContent.getBytes());
                System.out.println("------ModemAdapter---------4----");
                delayTime();
                delayTime();
                sendAndRead(serialPort, new byte[] { 0x1A });
                System.out.println("------ModemAdapter---------5----");
                sendAndRead(serialPort, new byte[] { 0x1A });
                System.out.println("------ModemAdapter---------6----");
            }

    /**
     * 延时短暂时间
     */
    private void delayTime() {
        // An interrupt is printed and swallowed, so the command sequence continues.
        try {
            Thread.sleep(100);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
