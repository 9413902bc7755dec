<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict>
	<key>PayloadContent</key>
	<array>
		<dict>
			<key>DNSSettings</key>
			<dict>
				<key>DNSProtocol</key>
				<string>HTTPS</string>
				<key>ServerURL</key>
				<string>https://dns.example.com/dns-query/#{token}</string>
			</dict>
			<key>PayloadDisplayName</key>
			<string>DNS filter for #{uname}</string>
			<key>PayloadIdentifier</key>
			<string>com.apple.dnsSettings.managed.#{uuid2}</string>
			<key>PayloadType</key>
			<string>com.apple.dnsSettings.managed</string>
			<key>PayloadUUID</key>
			<string>#{uuid2}</string>
			<key>PayloadVersion</key>
			<integer>1</integer>
		</dict>
	</array>
	<key>PayloadDisplayName</key>
	<string>DNS filter (#{uname})</string>
	<key>PayloadIdentifier</key>
	<string>#{uuid1}</string>
	<key>PayloadType</key>
	<string>Configuration</string>
	<key>PayloadUUID</key>
	<string>#{uuid1}</string>
	<key>PayloadVersion</key>
	<integer>1</integer>
</dict>
</plist>
