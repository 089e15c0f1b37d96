#!/bin/sh
# Starts the stand-in print server as root: smbd on 127.0.0.1:445, share "print" (files land in
# target/smb/print), user pjuser / password pjpass. Stop it with: kill $(cat target/smb/smbd.pid)
set -e
cd "$(dirname "$0")/../.."
D=$PWD/target/smb
mkdir -p $D/private $D/lock $D/state $D/cache $D/ncalrpc $D/print
chmod 777 $D/print
sed "s#@DIR@#$D#g" stubs/samba/smb.conf > $D/smb.conf
id pjuser >/dev/null 2>&1 || useradd -M -N -s /usr/sbin/nologin pjuser
printf 'pjpass\npjpass\n' | smbpasswd -c $D/smb.conf -s -a pjuser >/dev/null
smbd -D -s $D/smb.conf
