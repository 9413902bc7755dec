/*
 * Command-line administration client that sends one-line commands to the local server, or for
 * database cleanup works on the traffic database directly. main dispatches on the first argument
 * and builds a fresh NxAdmin per command. Each server command opens a new socket, writes one line,
 * optionally reads one reply line, and closes the socket, so no connection outlives a single call.
 * Replies equal to "/OK" count as success; anything else, including no reply, is treated as
 * failure.
 */
package admin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import nxd.common.Protocol;
import dbutil.lib.Database;
import dbutil.lib.FileUtil;
import dbutil.lib.StringUtils;
import nxd.util.CsvFile;
import nxd.tools.DbCleaner;

/**
 * Command line administration client for the running server.
 */
public class NxAdmin{

    /**
     * Connection state for the call in progress; connect replaces these each time and disconnect
     * closes them.
     */
    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;
    private AppConfig config = null;

    /**
     * The configuration is read once here; connect later takes the listen address and port from
     * it.
     */
    public NxAdmin(){
        config = AppConfig.get();
    }

    /**
     * connect server
     *
     * @return boolean
     */
    private boolean connect(){
        // Any failure while resolving, connecting or wrapping the streams returns false, so
        // callers only see that the server could not be reached.
        try{
            String host = "127.0.0.1";
            if( !config.listenIp.equals("0.0.0.0") ){
                host = config.listenIp;
            }
            socket = new Socket( InetAddress.getByName(host), config.port );
            reader = new BufferedReader( new InputStreamReader( socket.getInputStream() ));
            // Auto-flush is on, so each println is pushed to the socket at once without an
            // explicit flush.
            writer = new PrintWriter( new OutputStreamWriter( socket.getOutputStream() ), true );
        }catch( Exception ex ){
            return false;
        }
        return true;
    }

    /**
     * disconnect server
     *
     */
    private void disconnect(){
        // Closes in reader, writer, socket order; an exception stops the remaining closes and is
        // ignored.
        try{
            if( reader != null ){ reader.close(); }
            if( writer != null ){ writer.close(); }
            if( socket != null ){ socket.close(); }
        }catch( Exception ex ){
        }
    }

    /**
     * send command
     *
     * @param cmd
     * @return boolean
     */
    private boolean send( String cmd ){
        // Fire-and-forget: true means only that the line was written on a connection that opened.
        // No reply is read, and the socket is closed in the finally block either way.
        boolean b = false;
        if( this.connect() ){
            try{
                writer.println( cmd );
                b = true;
            }catch( Exception ex ){
                System.out.println( "NAs, "+ex.toString() );
            }finally{
                this.disconnect();
            }
        }
        return b;
    }

    /**
     * send command and read response
     *
     * @param cmd
     * @return String
     */
    private String sendAndRead( String cmd ){
        // Returns null when the connection fails, when writing or reading throws, or when the
        // server closes without a line. Otherwise it returns exactly one reply line.
        String res = null;
        if( this.connect() ){
            try{
                writer.println( cmd );
                res = reader.readLine();
            }catch( Exception ex ){
                System.out.println( "NAsR, " + ex.toString() );
            }
            this.disconnect();
        }
        return res;
    }

    /**
     * shutdown server
     *
     */
    public void shutdown(){
        boolean b = false;
        // shutdown reports success as soon as the command is written, because the server's reply
        // is not read.
        b = this.send( "/A shutdown" );
        if( b ){
            System.out.println( "Stopping server." );
        }else{
            System.out.println( "ERR" );
        }
    }

    /**
     * ping
     *
     * @return boolean
     */
    public boolean ping(){
        boolean b = false;
        String result = this.sendAndRead( "/A ping" );
        // The non-empty check covers the null reply from sendAndRead before equals is called.
        if( StringUtils.isNotEmpty( result ) && result.equals("/OK") ){
            b = true;
        }
        return b;
    }

    /**
     * reset password
     *
     * @return boolean
     */
    public boolean resetPassword(){
        boolean flag = false;
        String result = this.sendAndRead( "/A reset_pw" );
        if( StringUtils.isNotEmpty( result ) && result.equals("/OK") ){
            flag = true;
        }
        return flag;
    }

    /**
     * reset GUI ACL
     *
     * @return boolean
     */
    public boolean resetAcl(){
        boolean flag = false;
        String result = this.sendAndRead( "/A reset_acl" );
        if( StringUtils.isNotEmpty( result ) && result.equals("/OK") ){
            flag = true;
        }
        return flag;
    }

    /**
     * update jahaslist
     *
     * @return boolean
     */
    public boolean updateJahas(){
        boolean b = false;
        String result = this.sendAndRead( "/A update_jahas" );
        if( StringUtils.isNotEmpty( result ) && result.equals("/OK") ){
            b = true;
        }
        return b;
    }

    /**
     * clean up old data
     *
     * @return boolean
     */
    public boolean cleanupOld(){
        boolean flag = false;
        String res = this.sendAndRead( "/A cleanup_old" );
        if( StringUtils.isNotEmpty( res ) && res.equals("/OK") ){
            flag = true;
        }
        return flag;
    }

    /**
     * cache control
     *
     * @param args
     */
    public void cacheCon( String[] args ){
        // Arguments after the command name are scanned in one pass. For example, "cachecon -m foo
        // 2" gives m=true, key="foo" and type=2, which sends "/A cachecon_m foo 2".
        boolean m = false, p = false, s = false; 
        String key = "";
        int type = 1;
        // Starts at 1 to skip the command word itself. A numeric argument sets the type, and a
        // later one overrides an earlier one. Any other argument not starting with "-" becomes the
        // key, so the last such argument wins.
        for( int i = 1; i < args.length; i++ ){
            if( args[i].equals("-m") ){
                m = true;
            }
            if( args[i].equals("-p") ){
                p = true;
            }
            // "-a" is shorthand for both -m and -p.
            if( args[i].equals("-a") ){
                m = true;
                p = true;
            }
            if( args[i].equals("-s") ){
                s = true;
            }
            if( StringUtils.isNumeric( args[i] ) ){
                type = StringUtils.toInt( args[i] );
            }else{
                if( !args[i].startsWith( "-" ) ){
                    key = args[i];
                }
            }
        }
        // With a key, only one branch runs, and the flags are checked in the order s, then m, then
        // p. With -s and no key, no branch sends anything, because the fallback below only acts on
        // m or p.
        if( StringUtils.isNotEmpty( key ) && s ){
            // using cachecon_s
            String res = this.sendAndRead( String.format( "/A cachecon_s %s %s", key, type ) );
            if( StringUtils.isEmpty( res ) ){
                System.out.println( "Couldn't connect server." );
            }else{
                // The reply arrives as a single line with Protocol.NEWLINE marking its internal
                // breaks. Those markers are turned back into platform line separators for display.
                System.out.println( res.replaceAll( Protocol.NEWLINE, System.lineSeparator() ) );
            }
        }else if( StringUtils.isNotEmpty( key ) && m ){
            // using cachecon_m
            String res = this.sendAndRead( String.format( "/A cachecon_m %s %s", key, type ) );
            if( StringUtils.isEmpty( res ) ){
                System.out.println( "Couldn't connect server." );
            }else{
                if( res.equals("/OK") ){
                    System.out.printf( "In-memory cache for %s, type = %s has been removed.%s", key, type, System.lineSeparator() );
                }else{
                    System.out.println( res );
                }
            }
        }else if( StringUtils.isNotEmpty( key ) && p ){
            // using cachecon_p
            String res = this.sendAndRead( String.format( "/A cachecon_p %s %s", key, type ) );
            if( StringUtils.isEmpty( res ) ){
                System.out.println( "Couldn't connect server." );
            }else{
                if( res.equals("/OK") ){
                    System.out.printf( "Persistent cache for %s, type = %s has been cleared.%s", key, type, System.lineSeparator() );
                }else{
                    System.out.println( res );
                }
            }
        }else{
            // With no key, whole caches are cleared: -a sends both commands. The replies are
            // ignored, so the success messages print even if the server was unreachable.
            if( m ){
                this.sendAndRead( "/A cachecon_m" );
                System.out.println( "In-memory cache has been cleared." );
            }
            if( p ){
                this.sendAndRead( "/A cachecon_p" );
                System.out.println( "Persistent cache has been cleared." );
            }
        }
    }

    /**
     * clean up traffic database
     */
    public void dbClean(){
        // Probe query on the traffic pool before any cleanup. A NullPointerException is reported
        // with a prompt asking whether the server was stopped, and any other failure prints and
        // returns, so no cleanup starts.
        try( Database db = DbPool.get( "traffic" ) ){
            db.queryInt( "select 1" );
        }catch( NullPointerException ex ){
            System.out.println( "Did you stop your server?" );
            return;
        }catch( Exception ex ){
            System.out.println( ex.toString() );
            return;
        }
        System.out.println( "We are trying to clean up garbage data from your traffic database." );

        // The cleaner is given this client and started before the cleanup itself, so it is already
        // running while the garbage is collected and deleted.
        GarbageCleaner gc = new GarbageCleaner( this );
        gc.start();

        try( Database db = DbPool.get( "traffic" ) ){
            // Garbage is collected before it is deleted; "shutdown defrag" then runs on the same
            // connection.
            DbCleaner cleaner = new DbCleaner( false );
            cleaner.collectGarbage( db );
            cleaner.deleteGarbage( db );
            db.update( "shutdown defrag" );
        }catch( Exception ex ){
            System.out.println( ex.toString() );
        }

        System.out.println( "\nFinished." );
        // The process exits with status 0 whether or not the cleanup block above threw, since its
        // exception is only printed.
        System.exit( 0 );
    }

    /**
     * show license info
     */
    public void licInfo(){
        boolean b = false;
        String result = this.sendAndRead( "/A licinfo" );
        if( StringUtils.isNotEmpty( result ) && result.equals("/OK") ){
            b = true;
        }
        if( b ){
            // The file is read only after the server answers "/OK"; the text printed is whatever
            // licinfo.txt in AppPaths.dir holds at that point.
            String text = FileUtil.readString( AppPaths.dir+"/licinfo.txt" );
            System.out.println( text );
        }else{
            System.out.println( "ERR" );
        }
    }

    /**
     * load License
     */
    public void licLoad(){
        boolean b = false;
        String result = this.sendAndRead( "/A licload" );
        if( StringUtils.isNotEmpty( result ) && result.equals("/OK") ){
            b = true;
        }
        // licLoad prints nothing on success, only "ERR" on failure.
        if( !b ){
            System.out.println( "ERR" );
        }
    }

    /**
     * dump license user data
     * 
     * @return boolean
     */
    public boolean licUserDump(){
        boolean b = false;
        String r = this.sendAndRead( "/A lic_user_dump" );
        if( StringUtils.isNotEmpty( r ) && r.equals("/OK") ){
            b = true;
        }

        // The success message names AppPaths.dir as the dump location, and the boolean result is
        // also returned to the caller.
        if( b ){
            System.out.printf( "Dump files have been created in %s.", AppPaths.dir );
            System.out.println();
        }
        return b;
    }

    /**
     * main
     *
     * @param args
     */
    public static void main( String[] args ){
        // Paths are initialised before dispatch, because licInfo and licUserDump build file
        // locations from AppPaths.dir.
        AppPaths.init();
        // With no arguments the usage line is printed and the process exits with -1.
        if( args.length < 1 ){
            System.out.println( "java -cp lib/*; admin.NxAdmin command" );
            System.exit( -1 );
        }
        switch( args[0] ){
            case "shutdown":
                {
                    NxAdmin na = new NxAdmin();
                    na.shutdown();
                }
                break;
            case "ping":
                {
                    NxAdmin na = new NxAdmin();
                    // ping is the only command here that sets an explicit exit status: 0 when the
                    // server answers "/OK", and -1 otherwise.
                    if( na.ping() ){
                        System.out.println( "Still working." );
                        System.exit( 0 );
                    }else{
                        System.out.println( "ERR" );
                        System.exit( -1 );
                    }
                }
                break;
            case "reset_pw":
                {
                    NxAdmin na = new NxAdmin();
                    if( na.resetPassword() ){
                        System.out.println( "Password has been reset." );
                    }else{
                        System.out.println( "ERR" );
                    }
                }
                break;
            case "reset_acl":
                {
                    NxAdmin na = new NxAdmin();
                    if( na.resetAcl() ){
                        System.out.println( "IP restriction for GUI has been reset." );
                    }else{
                        System.out.println( "ERR" );
                    }
                }
                break;
            case "update_jahas":
                {
                    NxAdmin na = new NxAdmin();
                    if( na.updateJahas() ){
                        System.out.println( "Jahaslist has been updated." );
                    }else{
                        System.out.println( "ERR" );
                    }
                }
                break;
            // Prints a notice only; nothing is sent to the server.
            case "cleanup_old":
                System.out.println( "Deprecated." );
                break;
            case "cachecon":
                {
                    NxAdmin na = new NxAdmin();
                    na.cacheCon( args );
                }
                break;
            case "dbclean":
                {
                    NxAdmin na = new NxAdmin();
                    na.dbClean();
                }
                break;
            case "licinfo":
                {
                    NxAdmin na = new NxAdmin();
                    na.licInfo();
                }
                break;
            case "version":
                System.out.println( "4.7.3.2" );
                break;
            // Runs locally through CsvFile.checkPorts without creating a client or contacting the
            // server.
            case "chkports":
                CsvFile.checkPorts();
                break;
            case "licload":
                {
                    NxAdmin na = new NxAdmin();
                    na.licLoad();
                }
                break;
            case "lic_user_dump":
                {
                    NxAdmin na = new NxAdmin();
                    na.licUserDump();
                }
                break;
            // Unrecognised commands print a message but do not set a non-zero exit status.
            default:
                System.out.println( "Unknown command!" );
        }
    }

}
