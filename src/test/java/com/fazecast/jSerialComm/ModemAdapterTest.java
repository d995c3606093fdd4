/*
 * Runs ModemAdapter against a stub modem process that is started before each test and killed after
 * it. The stub prints its port name first, then one line for each SMS it receives. sent() drains
 * those lines after a pause, so each test sends first and checks afterwards.
 */
package com.fazecast.jSerialComm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// 每个测试通过stubs/modem.py（GSM modem的替身）发送
public class ModemAdapterTest {
    private Process modem;
    private BufferedReader modemOut;
    private String port;

    @Before
    public void startModem() throws Exception {
        modem = new ProcessBuilder("python3", "stubs/modem.py").start();
        modemOut = new BufferedReader(new InputStreamReader(modem.getInputStream(), "UTF-8"));
        // The stub's first output line is the port to use, and readLine waits until it appears.
        port = modemOut.readLine();
    }

    @After
    public void stopModem() {
        modem.destroy();
    }

    // 替身收到的短信，每条一行
    private List<String> sent() throws Exception {
        // The pause gives the stub time to print. ready() only sees lines that are already
        // buffered, so a slower stub would give a shorter list.
        Thread.sleep(500);
        List<String> lines = new ArrayList<>();
        while (modemOut.ready()) {
            lines.add(modemOut.readLine());
        }
        return lines;
    }

    @Test
    public void mainSendsItsTestMessage() throws Exception {
        ModemAdapter.main(new String[] { port });
        // The expected text holds a literal backslash and r, which is how the stub's line shows
        // the trailing carriage return.
        assertEquals(Arrays.asList("SMS to 8610000000000: 'This is a test for SMSzzz 11\\r'"), sent());
    }

    @Test
    public void textModeSendsEachNonEmptyNumberInOrder() throws Exception {
        // The empty entry must be skipped while the other numbers keep their order.
        String[] numbers = { "8613800138000", "", "8613900139000" };
        assertTrue(new ModemAdapter(port, 9600, numbers, "Hello").startSendForAT());
        assertEquals(Arrays.asList("SMS to 8613800138000: 'Hello\\r'", "SMS to 8613900139000: 'Hello\\r'"), sent());
    }

    @Test
    public void textModeSendsTheSameLinesToEachNumber() throws Exception {
        String[] numbers = { "8613800138000", "8613900139000" };
        assertTrue(new ModemAdapter(port, 9600, numbers, "Hello\r\nWorld").startSendForAT());
        List<String> sms = sent();
        assertEquals(2, sms.size());
        // Putting the second number in place of the first must turn line one into line two, so
        // only the number may differ.
        assertEquals(sms.get(0).replace(numbers[0], numbers[1]), sms.get(1));
    }

    @Test
    public void textModeWithNoValidNumberSendsNothing() throws Exception {
        assertFalse(new ModemAdapter(port, 9600, new String[] { "" }, "Hello").startSendForAT());
        // A number with dashes counts as no valid number, so the call returns false and nothing
        // reaches the stub.
        assertFalse(new ModemAdapter(port, 9600, new String[] { "138-0013-8000" }, "Hello").startSendForAT());
        assertEquals(Arrays.asList(), sent());
    }

    @Test
    public void pduModeSendsChineseAndSkipsNull() throws Exception {
        String[] numbers = { "8613800138000", null, "8613900139000" };
        assertTrue(new ModemAdapter(port, 9600, numbers, "你好").startSendForPDU());
        assertEquals(Arrays.asList("SMS to 8613800138000: '你好'", "SMS to 8613900139000: '你好'"), sent());
    }

    @Test
    public void pduModeFailsWhenTheModemRejectsOrGoesAway() throws Exception {
        assertFalse(new ModemAdapter(port, 9600, new String[] { "138-0013-8000" }, "你好").startSendForPDU());
        // Kills the stub two seconds later, so the second send loses its modem and must return
        // false.
        Executors.newSingleThreadScheduledExecutor().schedule(modem::destroy, 2, TimeUnit.SECONDS);
        assertFalse(new ModemAdapter(port, 9600, new String[] { "8613800138000" }, "你好").startSendForPDU());
    }

    @Test
    public void excuteCMDReturnsTheAnswer() {
        SerialPort comPort = SerialPort.getCommPort(port);
        assertTrue(comPort.openPort());
        // Semi-blocking reads give up after 100 ms without data, so excuteCMD cannot hang on a
        // silent port.
        comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        String answer = new ModemAdapter(port, 9600, null, null)
                .excuteCMD(comPort.getOutputStream(), comPort.getInputStream(), "AT");
        comPort.closePort();
        // The answer doubles as the failure message, so a failing run shows what the modem
        // replied.
        assertTrue(answer, answer.contains("OK"));
    }

    @Test
    public void portThatCannotBeOpenedFails() {
        ModemAdapter adapter = new ModemAdapter("/dev/no-such-port", 9600, new String[] { "8613800138000" }, "Hello");
        assertFalse(adapter.startSendForAT());
        assertFalse(adapter.startSendForPDU());
    }
}
