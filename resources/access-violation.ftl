<html>
<body>
<p>Access violations:</p>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Time</th><th>Count</th><th>Type</th><th>Domain</th><th>Client IP</th><th>User</th><th>Policy</th><th>Category</th><th>Reason</th></tr>
${rows}
</table>
</body>
</html>
