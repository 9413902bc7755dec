<html>
<body>
<p>Potential random domain attack detected: #{domain}</p>
</body>
</html>
