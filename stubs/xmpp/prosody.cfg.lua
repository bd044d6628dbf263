-- Configuration of Debian's prosody, the real XMPP server that the project's runs and tests use
-- (started by stubs/xmpp/start-prosody): one virtual host, "localhost", on 127.0.0.1:5222, with
-- the plain accounts and rosters of stubs/xmpp/data. @RUN@ is the folder start-prosody runs it in.
run_as_root = true
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@/data"
log = { info = "@RUN@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "posix" }
modules_disabled = { "s2s" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "localhost"
