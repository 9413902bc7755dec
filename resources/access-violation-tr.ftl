<tr><td>${ctime}</td><td>${cnt}</td><td>${type}</td><td>${domain}</td><td>${clt_ip}</td><td>${user}</td><td>${policy}</td><td>${category}</td><td>${reason}</td></tr>
