#!/usr/bin/env python3
# Stand-in for the GSM modem (not a real modem): a pseudo-terminal that answers the AT
# commands ModemAdapter sends and prints one line "SMS to <number>: <text>" for each SMS.
# Prints the port first, then serves until killed.
import os
import pty
import tty

master, slave = pty.openpty()  # 保留slave端，串口可反复打开关闭
tty.setraw(slave)
print(os.ttyname(slave), flush=True)

text_mode = False
line = ''
target = None
body = None  # 短信内容，None表示不在短信中
count = 0


def send(s):
    os.write(master, s.encode('latin-1'))


def decode(pdu, length):
    # 从PDU读出号码和UCS2内容，长度不符返回None
    o = bytes.fromhex(pdu)
    o = o[o[0] + 1:]  # 跳过短信中心部分
    if len(o) != length:
        return None
    digits = o[2]
    i = 4 + (digits + 1) // 2
    number = ''.join('%X%X' % (b & 15, b >> 4) for b in o[4:i])[:digits]
    i += 2  # 协议标识、编码
    if o[0] & 0x18 == 0x10:
        i += 1  # 相对有效期
    return number, o[i + 1:i + 1 + o[i]].decode('utf-16-be')


def command(cmd):
    global text_mode, target, body
    up = cmd.upper()
    if up in ('AT+CMGF=0', 'AT+CMGF=1'):
        text_mode = up.endswith('1')
        send('\r\nOK\r\n')
    elif up.startswith('AT+CMGS='):
        arg = cmd[8:]
        if text_mode and not (len(arg) > 1 and arg[0] == arg[-1] == '"'):
            send('\r\nERROR\r\n')
        elif text_mode and not arg[1:-1].lstrip('+').isdigit():
            send('\r\n+CMS ERROR: 305\r\n')  # 号码不是数字
        else:
            target, body = arg.strip('"'), ''
            send('\r\n> ')
    elif up.startswith('AT'):
        send('\r\nOK\r\n')
    elif cmd:
        send('\r\nERROR\r\n')


def finish():
    global body, count
    if text_mode:
        sms = target, body
    else:
        try:
            sms = decode(body.strip(), int(target))
        except (ValueError, IndexError):
            sms = None
    body = None
    if sms is None:
        send('\r\n+CMS ERROR: 304\r\n')
        return
    print('SMS to %s: %r' % sms, flush=True)
    count += 1
    send('\r\n+CMGS: %d\r\n\r\nOK\r\n' % count)


while True:
    for c in os.read(master, 1024).decode('latin-1'):
        if c != '\x1a':
            send(c)  # 回显（ATE1）
        if body is not None:
            if c == '\x1a':
                finish()
            else:
                body += c
                if c == '\r' and text_mode:
                    send('\r\n> ')
        elif c == '\r':
            command(line.strip())
            line = ''
        elif c not in '\n\x1a':
            line += c
