/*
 * Starts the whole filtering server from one constructor. It configures logging, checks ports,
 * folders and databases, then starts background services in a fixed order that depends on the node
 * role (master, slave or stand-alone) and on the configured blacklist type. One RequestQueue
 * connects the RequestDispatcher, the RequestHandler worker threads and the UDP and TLS servers
 * that feed it, and restartWorkers replaces the workers on that same queue. Helper methods fill
 * empty configuration rows from resource files. The embedded Tomcat start comes last because it
 * blocks the constructor until the server is told to shut down.
 */
package admin;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nettrack.net.netflow.Collector;
import nettrack.net.netflow.V5FlowHandler;

import nxd.alert.AlertManager;
import nxd.alert.EmailQueue;
import nxd.classifier.ClassifierService;
import nxd.daemon.ClusterSync;
import nxd.daemon.DoubleCheck;
import nxd.daemon.MasterCheck;
import nxd.category.BuiltinCategoryList;
import nxd.dic.ClusterSessionDic;
import nxd.category.DefaultCategoryList;
import nxd.filter.DomainChecker;
import nxd.filter.DomainWhitelist;
import nxd.session.LoginSessionRegistry;
import nxd.dic.ZveloDic;
import nxd.zone.BlockDomainResolver;
import nxd.zone.DynDomainMapper;
import nxd.zone.RequestDispatcher;
import nxd.zone.ZoneManager;
import nxd.zone.ZoneService;
import nxd.zone.ZoneTransferRunner;
import nxd.handler.RequestHandler;
import nxd.handler.RequestQueue;
import nxd.log.DhcpLogStore;
import nxd.net.LocalListener;
import nxd.net.LoginListener;
import nxd.net.MasterConnector;
import nxd.net.NodeListener;
import nxd.net.TlsServer;
import nxd.net.UdpListener;
import nxd.net.UdpServer;
import nxd.ldapsync.LdapUpdater;
import nxd.maintenance.RecatManager;
import nxd.maintenance.ReportManager;
import nxd.data.CategoryDomainWriter;
import nxd.data.CategoryUpdater;
import nxd.util.CsvFile;
import nxd.policy.AutoSwitchConfig;
import app.dhcp.DhcpServer;
import app.dhcp.DhcpSetup;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.FileUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.PropertyConfigurator;
import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.util.RadiusServer;

public class Main {

	/**
	 * Stays null until log4j has been configured in the constructor, so nothing may log before
	 * that point.
	 */
	Logger log = null;
	/**
	 * Created once with config.requestQueueSize and handed to the dispatcher, every worker,
	 * UdpServer and TlsServer; restartWorkers reuses this same instance.
	 */
	RequestQueue requestQueue = null;
	/**
	 * Created lazily by startWorkers; restartWorkers clears it and refills it with new threads.
	 */
	List<RequestHandler> workers = null;
	/**
	 * Never reset, so worker ids keep rising across restarts: with handlerCount 4 the first start
	 * numbers workers 1 to 4 and one restart numbers them 5 to 8.
	 */
	int workerCount = 0;
	/**
	 * On a slave, blacklistType may be changed here to match the master before any of the
	 * blacklist-type checks below read it.
	 */
	AppConfig config = null;
	private ConfigLoader configLoader = null;
	DhcpLogStore logFacade = null;

	public Main() {
		// Registered before any other step, so the hook is also in place when a later check ends
		// the process with System.exit.
		Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
		AppPaths.init();
		// Values from the file are loaded first and then overridden, so the rolling file path and
		// the FATAL level for the tinyradius logger always win over what the file says.
		Properties properties = FileUtil.loadProperties(AppPaths.log4jConfig);
		properties.setProperty("log4j.appender.rollingfile.File", AppPaths.logFile);
		properties.setProperty("log4j.logger.org.tinyradius", "FATAL");
		PropertyConfigurator.configure(properties);
		log = LoggerFactory.getLogger(this.getClass());

		System.out.println(
				"*********************************************************************");
		System.out.println("NxFilter v4.7.3.2");
		System.out.println("  Company : Example Corp");
		System.out.println("  Homepage : http://www.product.example");
		System.out.println("  Email : support@product.example");
		System.out.println(
				"*********************************************************************");

		log.info("MM, Starting {} v{}", "NxFilter", "4.7.3.2");

		// A stop file present at startup is deleted before any service starts.
		File stopFile = new File(AppPaths.stopFile);
		if (stopFile.exists()) {
			log.info("MM, Stop file found at startup. We delete the file.");
			stopFile.delete();
		}

		config = AppConfig.getInstance();

		// The network option is applied only when one is configured; an empty value leaves the
		// defaults alone.
		if (StringUtils.isNotEmpty(config.netOption)) {
			InputValidator.applyNetOption(config.netOption);
		}

		if (config.isMaster) {
			log.info("MM, It's running as a master node.");
		} else if (config.isSlave) {
			log.info("MM, It's running as a slave node.");
		} else {
			log.info("MM, It's running stand alone.");
		}

		if (config.isSlave) {
			// A slave tries to reach the master first; a failed connect is only logged and startup
			// goes on.
			MasterConnector mc = MasterConnector.getInstance();

			if (!mc.connect())
				log.error("MM, Can't connect master node!");

			// Use master node's blacklist type
			int blType = StringUtils.toInt(mc.getBlacklistType());
			if (blType > 0 && config.blacklistType != blType) {
				config.setBlacklistType(blType);
				log.info("MM, Blacklist type set to be the same as master-node. blacklist_type = {}",
						config.blacklistType);
			}

			// MasterCheck and ClusterSessionDic run only on slaves, and DoubleCheck runs only when
			// useDoubleCheck is also set.
			MasterCheck.getInstance().start();
			log.info("MM, MasterCheck started.");

			if (config.useDoubleCheck) {
				new DoubleCheck().start();
				log.info("MM, DoubleCheck started.");
			}

			ClusterSessionDic.getInstance().start();
			log.info("MM, ClusterSessionDic started.");
		}

		// May end the process. It runs before ConfigLoader so the folders and databases exist
		// before anything reads them.
		checkStartupPreconditions();

		configLoader = new ConfigLoader(this);
		configLoader.start();
		log.info("MM, ConfigLoader started.");

		// A fixed 2000 ms pause separates the ConfigLoader start from the license reads below.
		StringUtils.sleep(2000);

		LicenseManager lm = LicenseManager.getInstance();
		log.info("MM, License serial = {}", lm.getLicenseLine());

		new LicenseChecker().start();
		log.info("MM, LicenseChecker started.");

		// Each blacklist type starts its own dictionary; only types 3, 4 and 5 start one here, and
		// type 5 also creates the classifier singleton.
		if (config.blacklistType == 3) {
			ZveloDic.getInstance().reload();
			ZveloDic.getInstance().start();
			log.info("MM, ZveloDic started.");
		}

		if (config.blacklistType == 4) {
			DefaultCategoryList.getInstance().start();
			log.info("MM, KomodiaDic started.");
		}

		// Slaves only prepare the category domain writer; the other roles already ran writeAll
		// during checkStartupPreconditions.
		if (config.isSlave) {
			new CategoryDomainWriter().prepare();
		}

		if (config.blacklistType == 5) {
			BuiltinCategoryList.getInstance().start();
			log.info("MM, JahasDic started.");

			ClassifierService.getInstance();
			log.info("MM, NxClassifier started.");
		}

		BlockDomainResolver.getInstance().start();
		log.info("MM, BlockDomainResolver started.");

		DomainWhitelist wk = DomainWhitelist.getInstance();
		log.debug("MM, wkDic.size() == " + wk.size());

		LoginSessionRegistry.getInstance();

		logFacade = DhcpLogStore.getInstance();
		logFacade.start();
		log.info("MM, LogFacade started.");

		AlertManager alertMan = new AlertManager();
		alertMan.start();
		log.info("MM, AlertMan started.");

		EmailQueue.getInstance().start();
		log.info("MM, PostBox started.");

		// The LDAP importer runs only off slaves, and its uncaught exceptions go to a handler that
		// holds this Main.
		if (!config.isSlave) {
			LdapUpdater ldapUpdater = new LdapUpdater();
			ldapUpdater.setUncaughtExceptionHandler(new LdapImporterExceptionHandler(this));
			ldapUpdater.start();
			log.info("MM, LdapUpdater started.");
		}

		new LocalListener().start();
		log.info("MM, LocalListener started.");

		new LoginListener().start();
		log.info("MM, LoginListener started.");

		new HandyMan(this).start();
		log.info("MM, HandyMan started.");

		new ReportManager().start();
		log.info("MM, ReportMan started.");

		// Only a master listens for other nodes.
		if (config.isMaster) {
			NodeListener.getInstance().start();
			log.info("MM, NodeListener started.");
		}
		UdpListener.getInstance().start();
		log.info("MM, UdpListener started.");

		ZoneService.getInstance();

		if (!config.isSlave) {
			DynDomainMapper.getInstance().start();
			log.info("MM, DynDomainMapper started.");
		}

		ZoneTransferRunner.getInstance().start();
		log.info("MM, ZoneTransfer started.");

		ZoneManager.getInstance().load();

		if (!config.isSlave) {
			new RecatManager().start();
			log.info("MM, RecatMan started.");
		}

		// The queue must exist before the dispatcher, the workers and the servers, because each of
		// them takes it at construction or setup.
		requestQueue = new RequestQueue(config.requestQueueSize);
		RequestDispatcher requestDispatcher = RequestDispatcher.getInstance();
		requestDispatcher.setQueue(requestQueue);
		requestDispatcher.start();

		startWorkers();
		log.info("MM, RequestHandler started.");

		new UdpServer(requestQueue).start();
		log.info("MM, UdpServer started.");

		if (config.useTls) {
			try {
				// The keystore is set through the JSSE system properties before TlsServer starts;
				// if reading it throws, the error is only logged and TlsServer is still started.
				System.setProperty("javax.net.ssl.keyStore", config.getKeystoreFile());
				System.setProperty("javax.net.ssl.keyStorePassword", config.getKeystorePass());
			} catch (Exception ex) {
				log.error("MM, {}.", ex);
			}
			new TlsServer(requestQueue).start();
			log.info("MM, TlsServer started.");
		}

		startTcpDb();
		log.info("MM, Starting TCP DB.");

		// The NetFlow collector and the RADIUS server start only when enabled and never on a
		// slave.
		if (config.useNetflow && !config.isSlave) {
			startNetflowCollector();
			log.info("MM, Netflow collector started.");
		}

		if (config.useRadius && !config.isSlave) {
			startRadiusServer();
			log.info("MM, Radius server started.");
		}

		DhcpSetup dhcpSetup = DhcpSetup.getInstance();

		if (dhcpSetup.runDhcp) {
			try {
				// A failing DHCP server is logged and does not stop startup.
				new DhcpServer().start();
				log.info("MM, DhcpServer started.");
			} catch (Exception ex) {
				log.error("MM, Couldn't start DhcpServer. - {}", ex.toString());
			}
			log.info("MM, Current DHCP Setup, " + dhcpSetup.toString());
		}

		if (config.isSlave) {
			new ClusterSync().start();
			log.info("MM, ClusterSync started.");
		}

		if (!config.isSlave) {
			// Only non-slave nodes record their start time; try-with-resources closes the
			// connection on both paths.
			try (Database db = DbPool.getInstance().getConfigDb()) {
				if (!db.execute("update config set start_time = " + DateUtil.now())) {
					log.error("MM, DB error when recording start_time!");
				}
			} catch (Exception ex) {
				log.error("MM, Couldn't record start_time. - {}", ex.toString());
			}
		}

		// Must stay last: startTomcat blocks in await until the server shuts down, so nothing
		// placed after it would run before then.
		if (config.runTomcat) {
			log.info("MM, Starting Tomcat.");
			startTomcat();
		}
	}

	private void startRadiusServer() {
		RadiusServer server = new RadiusAuthServer(this);
		if (!(config.listenIp.equals("0.0.0.0"))) {
			try {
				server.setListenAddress(InetAddress.getByName(config.listenIp));
			} catch (Exception ex) {
			}
		}
		server.setAcctPort(config.radiusAcctPort);
		server.start(false, true);
	}

	/**
	 * Receives NetFlow v5 packets on netflowPort for the configured exporter address and passes
	 * the flows to a FlowAccountant. Any exception, including an unresolvable address, is logged,
	 * and the collector is then not running.
	 */
	private void startNetflowCollector() {
		try {
			Collector collector = new Collector(config.netflowPort);
			V5FlowHandler fh = new V5FlowHandler(InetAddress.getByName(config.netflowIp), 100);
			fh.addAccountant(new FlowAccountant(this));
			collector.addFlowHandler(fh);
			collector.start();
		} catch (Exception ex) {
			log.error("MsC, {}", ex.toString());
		}
	}

	/**
	 * Starts config.handlerCount threads on the shared queue, each with the next workerCount id
	 * and an exception handler tied to this Main; a count of 0 starts none.
	 */
	private void startWorkers() {
		if (workers == null) {
			workers = new ArrayList<RequestHandler>();
		}
		for (int i = 0; i < config.handlerCount; i++) {
			RequestHandler worker = new RequestHandler(++workerCount, requestQueue);
			worker.setUncaughtExceptionHandler(new WorkerExceptionHandler(this));
			worker.start();
			workers.add(worker);
		}
	}

	/**
	 * Does nothing if no workers were ever started. Old workers are only asked to stop and are not
	 * joined, so they may briefly run beside the new ones on the same queue. After the swap it
	 * reloads the DomainChecker, plus the dictionary that matches blacklist type 3 or 5.
	 */
	public void restartWorkers() {
		if (workers == null || workers.isEmpty())
			return;
		for (RequestHandler rh : workers) {
			rh.requestStop();
		}

		workers.clear();
		startWorkers();

		DomainChecker domainChecker = DomainChecker.getInstance();
		domainChecker.reload();

		if (config.blacklistType == 3) {
			ZveloDic.getInstance().reload();
		}

		if (config.blacklistType == 5) {
			ClassifierService.getInstance().reload();
		}
	}

	/**
	 * Deletes the compiled JSP files for the index and admin pages from the Tomcat work folder
	 * under appFolder, so they are recompiled on the next request. A match is a path containing
	 * /index_jsp. or /admin_jsp.
	 */
	private void resetJspCache() {
		String[] tmpList = FileUtil.listFiles(AppPaths.appFolder + "/work");
		for (String tmpFile : tmpList) {
			if (tmpFile.contains("/index_jsp.") && FileUtil.deleteFile(tmpFile)) {
				log.debug("Main.resetJspCache, {} has been deleted.", tmpFile);
			}
			if (tmpFile.contains("/admin_jsp.") && FileUtil.deleteFile(tmpFile)) {
				log.debug("Main.resetJspCache, {} has been deleted.", tmpFile);
			}
		}
	}

	/**
	 * Serves the webapp at the root context on two connectors: the default one on httpPort and an
	 * HTTPS one on httpsPort with the configured keystore, TLS 1.2 and 1.3, server cipher order
	 * and the configured ciphers. Both bind to listenIp unless it is 0.0.0.0. A failed start ends
	 * the process with -1.
	 */
	private void startTomcat() {
		resetJspCache();
		String appBase = AppPaths.appFolder;
		String webappDir = config.getWebappDir();
		String keystoreFile = config.getKeystoreFile();
		String keystorePass = config.getKeystorePass();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(appBase);
		tomcat.addWebapp(null, "", webappDir);
		tomcat.setPort(config.httpPort);

		Connector connector = tomcat.getConnector();
		connector.setURIEncoding("utf-8");
		connector.setAttribute("tcpNoDelay", true);
		if (!(config.listenIp.equals("0.0.0.0"))) {
			connector.setAttribute("address", config.listenIp);
		}

		Connector secureConnector = new Connector();
		secureConnector.setPort(config.httpsPort);
		secureConnector.setSecure(true);
		secureConnector.setScheme("https");
		secureConnector.setAttribute("keystoreFile", keystoreFile);
		secureConnector.setAttribute("keystorePass", keystorePass);
		secureConnector.setAttribute("clientAuth", "false");
		secureConnector.setAttribute("sslEnabledProtocols", "TLSv1.2+TLSv1.3");
		secureConnector.setAttribute("useServerCipherSuitesOrder", true);
		secureConnector.setAttribute("SSLEnabled", true);
		secureConnector.setURIEncoding("utf-8");
		secureConnector.setAttribute("ciphers", config.getCiphers());
		secureConnector.setAttribute("tcpNoDelay", true);
		if (!(config.listenIp.equals("0.0.0.0"))) {
			secureConnector.setAttribute("address", config.listenIp);
		}

		tomcat.getService().addConnector(secureConnector);

		try {
			tomcat.start();
			// Blocks the calling thread, which is the constructor, until the server receives its
			// shutdown command.
			tomcat.getServer().await();
		} catch (Exception ex) {
			log.error("MsT, {}", ex.toString());
			System.exit(-1);
		}
	}

	/**
	 * Runs an H2 TCP server over the database folder on dbTcpPort. Only a master adds
	 * -tcpAllowOthers, which lets remote hosts connect; on other roles H2 accepts local
	 * connections only. A failure is printed to standard output and startup continues.
	 */
	private void startTcpDb() {
		try {
			if (config.isMaster) {
				Server.createTcpServer(new String[] { "-baseDir", AppPaths.dbFolder, "-tcpPort",
						config.dbTcpPort + "", "-tcpAllowOthers" })
						.start();
			} else {
				Server.createTcpServer(new String[] { "-baseDir", AppPaths.dbFolder, "-tcpPort",
						config.dbTcpPort + "" }).start();
			}
		} catch (Exception ex) {
			System.out.println("MsHT, " + ex.toString());
		}
	}

	/**
	 * Any failed check ends the process with -1. The port checks apply only when Tomcat is
	 * enabled.
	 */
	private void checkStartupPreconditions() {
		// For the wildcard address a local in-use test is made. For a specific address, a
		// connection that succeeds within 1000 ms means something already listens there.
		if (config.listenIp.equals("0.0.0.0")) {
			if (config.runTomcat && InputValidator.isPortInUse(config.httpPort)) {
				log.error("MiS, {} port already being used!", config.httpPort);
				System.exit(-1);
			}
			if (config.runTomcat && InputValidator.isPortInUse(config.httpsPort)) {
				log.error("MiS, {} port already being used!", config.httpsPort);
				System.exit(-1);
			}
		} else {
			if (config.runTomcat && InputValidator.canConnect(config.listenIp, config.httpPort, 1000)) {
				log.error("MiS, {} port already being used!", config.httpPort);
				System.exit(-1);
			}
			if (config.runTomcat && InputValidator.canConnect(config.listenIp, config.httpsPort, 1000)) {
				log.error("MiS, {} port already being used!", config.httpsPort);
				System.exit(-1);
			}
		}

		File tmpFolder = new File(AppPaths.tmpFolder);
		if (!tmpFolder.isDirectory()) {
			boolean created = tmpFolder.mkdir();
			if (!created) {
				log.error("MiS, Couldn't create {}!", tmpFolder.toString());
				System.exit(-1);
			}
		}

		// The webapp and resources folders are only checked and never created, while the other
		// folders are created with mkdir, which makes a single level, so each parent must already
		// exist.
		File webappDir = new File(config.getWebappDir());

		if (!webappDir.isDirectory()) {
			log.error("MiS, {} missing!", webappDir.toString());
			System.exit(-1);
		}

		File resourcesFolder = new File(AppPaths.resourcesFolder);

		if (!resourcesFolder.isDirectory()) {
			log.error("MiS, {} missing!", resourcesFolder.toString());
			System.exit(-1);
		}

		File dbFolder = new File(AppPaths.dbFolder);
		if (!dbFolder.isDirectory()) {
			boolean created = dbFolder.mkdir();
			if (!created) {
				log.error("MiS, Couldn't create {}!", dbFolder.toString());
				System.exit(-1);
			}
		}

		File logFolder = new File(AppPaths.logFolder);

		if (!logFolder.isDirectory()) {
			boolean created = logFolder.mkdir();
			if (!created) {
				log.error("MiS, Couldn't create {}!", logFolder.toString());
				System.exit(-1);
			}
		}

		File appFolder = new File(AppPaths.appFolder);

		if (!appFolder.isDirectory()) {
			boolean created = appFolder.mkdir();
			if (!created) {
				log.error("MiS, Couldn't create {}!", appFolder.toString());
				System.exit(-1);
			}
		}

		File appConf = new File(AppPaths.appConfFolder);

		if (!appConf.isDirectory()) {
			boolean created = appConf.mkdir();
			if (!created) {
				log.error("MiS, Couldn't create {}!", appConf.toString());
				System.exit(-1);
			}
		}

		File appChartFolder = new File(AppPaths.appChartFolder);

		if (!appChartFolder.isDirectory()) {
			boolean created = appChartFolder.mkdir();
			if (!created) {
				log.error("MiS, Couldn't create {}!", appChartFolder.toString());
				System.exit(-1);
			}
		}

		File appExFolder = new File(AppPaths.appExFolder);

		if (!appExFolder.isDirectory()) {
			boolean created = appExFolder.mkdir();
			if (!created) {
				log.error("MiS, Couldn't create {}!", appExFolder.toString());
				System.exit(-1);
			}
		}

		// Schemas are created first and only then updated; each step must succeed before the next
		// one runs.
		if (!DbSchema.createConfigDb(log)) {
			log.error("MiS, Couldn't create config DB!");
			System.exit(-1);
		}

		if (!DbSchema.createTrafficDb(log)) {
			log.error("MiS, Couldn't create traffic DB!");
			System.exit(-1);
		}

		if (!DbSchema.createLocalDb(log)) {
			log.error("MiS, Couldn't create local DB!");
			System.exit(-1);
		}

		if (!DbSchema.createPstcacheDb(log)) {
			log.error("MiS, Couldn't create pstcache DB!");
			System.exit(-1);
		}

		if (!DbSchema.createCacheDb(log)) {
			log.error("MiS, Couldn't create cache DB!");
			System.exit(-1);
		}

		if (!DbSchema.createBuiltinListDb(log)) {
			log.error("MiS, Couldn't create jahaslist DB!");
			System.exit(-1);
		}

		if (!DbSchema.updateConfigDb(log)) {
			log.error("MiS, Couldn't update config DB!");
			System.exit(-1);
		}

		DbPool dbPool = DbPool.getInstance();

		// Retries the config DB every 2000 ms and exits on the 31st failed attempt, which is about
		// a minute of waiting.
		Database db = dbPool.getConfigDb();
		int connectAttempt = 0;
		while (db.connectFailed()) {
			connectAttempt++;
			if (connectAttempt > 30) {
				System.exit(-1);
			}
			log.error("MiS, Couldn't connect to config DB!");
			StringUtils.sleep(2000);
			db = dbPool.getConfigDb();
		}

		int dbVersion = db.queryInt("select version from config");
		int softwareVersion = StringUtils.toInt("4.7.3.2".replaceAll("\\.", ""));

		if (dbVersion < softwareVersion) {
			db.close();
			log.error(String.format(
					"MiS, DB version smaller than software version! - DB = %s, Software = %s",
					dbVersion, softwareVersion));
			System.exit(-1);
		}

		if (dbVersion > softwareVersion) {
			db.close();
			log.warn(String.format(
					"MiS, DB version bigger than software version! - DB = %s, Software = %s",
					dbVersion, softwareVersion));
		}

		db.close();

		// Runs on every role; slaves return right after, so the steps below run only on master and
		// stand-alone nodes.
		setSystemId();

		if (config.isSlave)
			return;

		db = dbPool.getTrafficDb();

		// A traffic DB failure is only logged, while a blacklist DB failure below is fatal.
		if (db.connectFailed()) {
			log.error("MiS, Couldn't connect to traffic DB!");
		}

		db.close();

		db = dbPool.getBlacklistDb();

		if (db.connectFailed()) {
			log.error("MiS, Couldn't connect to blacklist DB!");
			System.exit(-1);
		}

		db.close();

		db = dbPool.getConfigDb();

		String blockRedirIp = db.queryString("select block_redi_ip from config limit 1");

		// An empty block redirect IP is replaced with the detected local address and stored.
		if (blockRedirIp.length() == 0) {
			blockRedirIp = InputValidator.getLocalIp();
			db.update("update config set block_redi_ip = ?", new Object[] { blockRedirIp });
		}

		// A missing auto-switch domain is generated once and written to every policy_nxproxy row.
		if (StringUtils.isEmpty(db.queryString("select auto_switch_domain from policy_nxproxy"))) {
			db.update("update policy_nxproxy set auto_switch_domain = ?",
					new Object[] { AutoSwitchConfig.generateLocalDomain() });
		}

		db.close();

		// Seeds default texts only where rows are still null, so later starts leave values that
		// have already been edited alone.
		populateCommonBypass();
		populateBypassedPackages();
		populateBlockPages();
		populateMobileConfig();
		populateCxBlockKeywords();

		CategoryDomainWriter cdw = new CategoryDomainWriter();
		cdw.writeAll();

		if (!config.isSlave) {
			new CategoryUpdater().update();
		}
	}

	/**
	 * Writes one new id to every config row, but only when at least one row has a null or empty
	 * system_id. Errors are logged, not thrown.
	 */
	private void setSystemId() {
		try (Database db = DbPool.connect("config")) {
			int nullCount = db.queryInt(
					"select count(*) from config where system_id is null or system_id = ''");
			if (nullCount == 0) {
				return;
			}
			String systemId = CsvFile.newSystemId();
			db.update("update config set system_id = ?", new Object[] { systemId });
		} catch (Exception ex) {
			log.error("Main.setSystemId, DB error!");
		}
	}

	/**
	 * Null rows only decide whether to run; the update then writes the keyword file to every
	 * policy_cxblock row.
	 */
	private void populateCxBlockKeywords() {
		Database db = DbPool.getInstance().getConfigDb();
		int nullRow = db.queryInt("select count(*) from policy_cxblock where blocked_keyword is null");
		if (nullRow == 0) {
			db.close();
			return;
		}
		log.info("Main.populateCxBlockKeywords, Populating cxblock blocked keywords.");
		String text = FileUtil.readFile(AppPaths.resourcesFolder + "/cxblock-keywords.txt");
		boolean result = db.update("update policy_cxblock set blocked_keyword = ?", new Object[] { text });
		if (!result) {
			log.error("Main.populateCxBlockKeywords, DB error when updating policy_cxblock!");
		}
		db.close();
	}

	/**
	 * Unlike the keyword fill, only rows whose domain is still null are updated.
	 */
	private void populateCommonBypass() {
		Database db = DbPool.getInstance().getConfigDb();
		int nullRow = db.queryInt("select count(*) from common_bypass where domain is null");
		if (nullRow == 0) {
			db.close();
			return;
		}
		log.info("Main.populateCommonBypass, Populating common_bypass.");
		String domains = FileUtil.readFile(AppPaths.resourcesFolder + "/common-bypass.txt");
		boolean result = db.update("update common_bypass set domain = ? where domain is null",
				new Object[] { domains });
		if (!result) {
			log.error("Main.populateCommonBypass, DB error when updating common_bypass!");
		}
		db.close();
	}

	private void populateBypassedPackages() {
		Database db = DbPool.getInstance().getConfigDb();
		int nullRow = db
				.queryInt("select count(*) from policy_nxproxy where bypassed_packages is null");
		if (nullRow == 0) {
			db.close();
			return;
		}
		log.info("Main.populateBypassedPackages, Populating policy_nxproxy.bypassed_packages.");
		String packages = FileUtil.readFile(AppPaths.resourcesFolder + "/bypassed-packages.txt");
		// An empty or missing file skips the update, so the rows stay null and the fill is tried
		// again on the next start.
		if (StringUtils.isNotEmpty(packages)) {
			boolean result =
					db.update("update policy_nxproxy set bypassed_packages = ? where bypassed_packages is null",
							new Object[] { packages });
			if (!result) {
				log.error(
						"Main.populateBypassedPackages, DB error when updating policy_nxproxy.bypassed_packages!");
			}
		}
		db.close();
	}

	/**
	 * Runs only when some row has all three of block, login and welcome page null. Every row then
	 * gets all four pages, Base64-encoded from the platform default charset bytes.
	 */
	private void populateBlockPages() {
		Database db = DbPool.getInstance().getConfigDb();
		int nullRow = db.queryInt(
				"select count(*) from block_page where block_page is null and login_page is null and welcome_page is null");
		if (nullRow == 0) {
			db.close();
			return;
		}
		log.info("MpBB, Populating block_page, login_page, welcome_page.");
		String blockPageStr =
				FileUtil.readFile(AppPaths.resourcesFolder + "/block,block.html");
		String loginPageStr =
				FileUtil.readFile(AppPaths.resourcesFolder + "/block,login.html");
		String welcomePageStr =
				FileUtil.readFile(AppPaths.resourcesFolder + "/block,welcome.html");
		String passwordPageStr =
				FileUtil.readFile(AppPaths.resourcesFolder + "/block,password.html");
		String blockPageBase64Str = new String(Base64.encodeBase64(blockPageStr.getBytes()));
		String loginPageBase64Str = new String(Base64.encodeBase64(loginPageStr.getBytes()));
		String welcomePageBase64Str =
				new String(Base64.encodeBase64(welcomePageStr.getBytes()));
		String passwordPageBase64Str =
				new String(Base64.encodeBase64(passwordPageStr.getBytes()));

		boolean result = db.update(
				"update block_page set block_page = ?, login_page = ?, welcome_page = ?, password_page = ?",
				new Object[] { blockPageBase64Str, loginPageBase64Str, welcomePageBase64Str,
						passwordPageBase64Str });
		if (!result) {
			log.error("MpBB, DB error when updating block_page!");
		}
		db.close();
	}

	/**
	 * Null templates decide whether to run, and the template is stored Base64-encoded in every
	 * mobile_config row.
	 */
	private void populateMobileConfig() {
		Database db = DbPool.getInstance().getConfigDb();
		int nullRow = db.queryInt("select count(*) from mobile_config where template is null");
		if (nullRow == 0) {
			db.close();
			return;
		}
		log.info("MpMC, Populating mobile_config.");
		String text =
				FileUtil.readFile(AppPaths.resourcesFolder + "/mobile-config.tpl");
		String textBase64 = new String(Base64.encodeBase64(text.getBytes()));
		boolean result = db.update("update mobile_config set template = ?", new Object[] { textBase64 });
		if (!result) {
			log.error("MpMC, DB error when updating mobile_config!");
		}
		db.close();
	}

	/**
	 * All startup work happens in the constructor, and with Tomcat enabled this call does not
	 * return until the server stops.
	 */
	public static void main(String[] args) {
		new Main();
	}
}
