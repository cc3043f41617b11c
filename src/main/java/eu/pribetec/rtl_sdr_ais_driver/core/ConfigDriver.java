/*
 * Holds the start parameters for the RTL-SDR AIS driver and converts them to and from a compact
 * text form. The static *_configstr helpers each build one "#<key> <value>" token. fromArgsString
 * splits a joined string on '#' and _parse maps each token's first character to a field. Every
 * field starts as NOT_DEFINED (or "" for strings), and _def replaces whatever is still unset with
 * a default after parsing. validate checks only the ppm range, so call it after fromArgsString,
 * when defaults are in place.
 */
package eu.pribetec.rtl_sdr_ais_driver.core;

import eu.pribetec.rtl_sdr_ais_driver.tools.LogRtlAis;
import eu.pribetec.rtl_sdr_ais_driver.tools.MyGlobal;

import java.util.StringTokenizer;

public class ConfigDriver {
	
	/**
	 * Each helper returns one token whose key letter must match a case in _parse. For example,
	 * ppm_configstr(5) gives "#p 5", which parses back to ppm = 5. Keys are case-sensitive: 'p' is
	 * ppm while 'P' is ais_port.
	 */
	public static String ais_host_configstr(String host){return "#h "+host;}
	public static String ais_port_configstr(int port){return "#P "+port;}
	public static String bandwidth_configstr(int bandwidth){return "#w "+bandwidth;}
	public static String ppm_configstr(int ppm){return "#p "+ppm;}
	public static String gain_percent_configstr(int percent){return "#G "+percent;}
	public static String dev_index_configstr(int idx){return "#d "+idx;}
	public static String output_rate_configstr(int rate){return "#o "+rate;}
	public static String sample_rate_configstr(int rate){return "#s "+rate;}
	public static String right_freq_hz_configstr(int freq){return "#r "+freq;}
	public static String left_freq_hz_configstr(int freq){return "#l "+freq;}
	
	public static String demo_configstr(int value){return "#x "+value;}
	public static String show_waterfal_configstr(int value){return "#W "+value;}
	
	public static String show_levels_configstr(int value){return "#L "+value;}
	public static String show_nema_configstr(int value){return "#n "+value;}
	public static String agc_configstr(int value){return "#R "+value;}
	public static String dcfilter_configstr(int value){return "#D "+value;}
	public static String add_sample_num_configstr(int value){return "#I "+value;}
	public static String edge_configstr(int value){return "#E "+value;}
	public static String sec_for_decoder_stat_configstr(int value){return "#S "+value;}
	
	/**
	 * Splitting on this character means no value, including ais_host, can contain '#'.
	 */
	private static final String DELIMETER ="#"; 
	/**
	 * Marks an int field as unset. A value parsed as exactly 9999, or one that fails to parse, is
	 * treated as unset and later replaced by its default.
	 */
	public static final int    NOT_DEFINED=9999;
	/**
	 * Default gain_percent when no 'G' token is given.
	 */
	public static final int    AUTO_GAIN=-100;
	
	
	/**
	 * Only the empty string counts as unset; a string that is only whitespace is kept as it is.
	 */
	private String may_set_default(String str,String df){
		if(str.isEmpty())return df;
		return str;
	}
	
	private int may_set_default(int value,int df){
		if(value==NOT_DEFINED)return df;
		return value;
	}
	
	public int fd = NOT_DEFINED;
	public String usbfs_path = "";
	public int left_freq_hz = NOT_DEFINED;
	public int right_freq_hz = NOT_DEFINED; 
	public int sample_rate = NOT_DEFINED;  
	public int output_rate = NOT_DEFINED;  
    public int dev_index = NOT_DEFINED; 
    public int ppm = NOT_DEFINED;   
    public int bandwidth = NOT_DEFINED;
    
    public int ais_port = NOT_DEFINED;
    public String  ais_host = "";
    public int sec_for_decoder_stat = NOT_DEFINED;
    public int edge = NOT_DEFINED;
    public int add_sample_num=NOT_DEFINED;
    public int dc_filter=NOT_DEFINED;
    public int agc=NOT_DEFINED;
    public int show_nmea=NOT_DEFINED;
    public int show_levels=NOT_DEFINED;
    public int demo=NOT_DEFINED;
    public int show_waterfall=NOT_DEFINED;
    
    public int gain_percent = NOT_DEFINED;   
    
    /**
     * Fills only fields that are still unset, so parsed values survive. Fields are never reset, so
     * a second fromArgsString call on the same object keeps values from the first. fd and
     * usbfs_path have no parse key and can only be set by assigning them directly.
     */
    private void _def(){
    	fd        = may_set_default(fd     ,-1);
    	usbfs_path = may_set_default(usbfs_path,MyGlobal.DEFAULT_USPFS_PATH);
    	// The two default edge frequencies are 50000 Hz apart (162025000 - 161975000).
    	left_freq_hz   = may_set_default(left_freq_hz        ,161975000);
    	right_freq_hz = may_set_default(right_freq_hz         ,162025000);
    	sample_rate    = may_set_default(sample_rate ,24000);
    	output_rate    = may_set_default(output_rate ,48000);
    	dev_index    = may_set_default(dev_index ,0);
    	ppm    = may_set_default(ppm ,0);
    	bandwidth    = may_set_default(bandwidth ,300000);
    	sec_for_decoder_stat     = may_set_default(sec_for_decoder_stat,30);
    	edge     = may_set_default(edge,0);
    	add_sample_num     = may_set_default(add_sample_num ,0);
    	dc_filter     = may_set_default(dc_filter,1);
    	agc = may_set_default(agc,1);
    	
        show_nmea = may_set_default(show_nmea,0);
        show_levels = may_set_default(show_levels,0);
    	ais_host     = may_set_default(ais_host,"127.0.0.1");
    	ais_port     = may_set_default(ais_port,10110);
    	demo     = may_set_default(demo,0);
    	show_waterfall     = may_set_default(show_waterfall,0);
    	gain_percent     = may_set_default(gain_percent ,AUTO_GAIN);
    }
    
    /**
     * Any text that is not an integer returns NOT_DEFINED instead of throwing, so "#p abc" leaves
     * ppm unset and _def then sets it to 0. Surrounding spaces are trimmed first.
     */
    private int _getIntValue(String str){
    	int ret = NOT_DEFINED;
    	try{
    		ret = Integer.parseInt(str.trim());
    	}catch (NumberFormatException e){}
    	return ret;
    }
    
    /**
     * Returns true when the first character is a known key, even if no value follows. A bare "p"
     * is counted but leaves ppm unchanged.
     */
    private boolean _parse(String one_line){
    	if(one_line.isEmpty())
    		return false;
    	char sign = one_line.charAt(0);
    	switch(sign){
    		case 'P' :{ 
    			if(one_line.length()>1)
    				ais_port = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		// 'g' is counted as a recognized parameter even though no field changes.
    		case 'g' :{ 
    			// accepted, but nothing is set
    			return true;
    		}
    		// The host is kept as trimmed text without checks. If the value trims to "", _def
    		// later puts back 127.0.0.1.
    		case 'h' :{ 
    			if(one_line.length()>1)
    				ais_host = one_line.substring(1).trim();/* parse and set */;
    			return true;	
    		}
    		case 'w' :{ 
    			if(one_line.length()>1)
    				bandwidth = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'p' :{ 
    			if(one_line.length()>1)
    				ppm = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'o' :{ 
    			if(one_line.length()>1)
    				output_rate = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 's' :{
    			if(one_line.length()>1)
    				sample_rate = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'd' :{ 
    			if(one_line.length()>1)
    				dev_index = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'r' :{ 
    			if(one_line.length()>1)
    				right_freq_hz = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'l' :{ 
    			if(one_line.length()>1)
    				left_freq_hz = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'S' :{ 
    			if(one_line.length()>1)
    				sec_for_decoder_stat = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'E' :{ 
    			if(one_line.length()>1)
    				edge = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'I' :{ 
    			if(one_line.length()>1)
    				add_sample_num = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'D' :{ 
    			if(one_line.length()>1)
    				dc_filter = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'R' :{ 
    			if(one_line.length()>1)
    				agc = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'n' :{ 
    			if(one_line.length()>1)
    				show_nmea = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'L' :{ 
    			if(one_line.length()>1)
    				show_levels = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'x':{
    			if(one_line.length()>1)
    				demo = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'W' :{ 
    			if(one_line.length()>1)
    				show_waterfall = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    		case 'G' :{ 
    			if(one_line.length()>1)
    				gain_percent = _getIntValue(one_line.substring(1));/* parse and set */;
    			return true;
    		}
    	}
    	// Unknown keys, and tokens that start with a space such as the " x" in "# x 1", are not
    	// counted.
    	return false;
    }
    
    /***
     * @return
     * -1 args is empty
     *  0 error parameters
     * > 0 how many parameters
     */
    public int fromArgsString(String str){
    	// An empty string still applies every default. A null str throws NullPointerException on
    	// isEmpty().
    	if(str.isEmpty()){
    		_def();
    		return -1;
    	}
    	int ret = 0;
    	// StringTokenizer skips empty tokens, so "##p 5" gives the single token "p 5", and "###"
    	// gives none and returns 0. Text before the first '#' also becomes a token.
    	StringTokenizer st = new StringTokenizer(str,DELIMETER);
    	
    	while(st.hasMoreTokens()){
    		String tok =  st.nextToken();
    		boolean b = _parse(tok);
    		// The count is of recognized tokens, not distinct fields; "#p 1#p 2" returns 2 and
    		// leaves ppm = 2.
    		if(b)ret++;
    	}	
    	// Runs after parsing so defaults fill only the fields no token set.
    	_def();
    	return ret;
    }
    /***
     * @return true if is valid
     */
    public boolean validate(){
    	// Allowed range is -8000 to 8000 inclusive. Before _def has run, ppm is still 9999 and
    	// fails this check.
    	if(ppm < -8000 || ppm > 8000){
    		LogRtlAis.appendLine("PPM Setting is invalid");
    		// For example, ppm 9000 is logged, replaced by 1000, and the method returns false.
    		ppm = 1000;
    		return false;
    	}
    	return true;
    	
    }

    @Override
    public String toString(){
    	// A header line, then every field on one line, each with a leading space.
    	String res="Device StartParam:\n";
    	res+=" fd:"+fd;
    	res+=" usbfs_path:"+usbfs_path;
    	res+=" left_freq_hz:"+left_freq_hz;
    	res+=" right_freq_hz:"+right_freq_hz;
    	res+=" sample_rate:"+sample_rate;
    	res+=" output_rate:"+output_rate;
    	res+=" dev_index:"+dev_index;
    	res+=" gain_percent:"+gain_percent;
    	res+=" ppm:"+ppm;
    	res+=" bandwidth:"+bandwidth;
    	res+=" ais_port:"+ais_port;
    	res+=" ais_host:"+ais_host;
    	res+=" sec_for_decoder_stat:"+sec_for_decoder_stat;
    	res+=" edge:"+edge;
    	res+=" add_sample_num:"+add_sample_num;
    	res+=" dc_filter:"+dc_filter;
    	res+=" agc:"+agc;
    	res+=" show_nmea:"+show_nmea;
    	res+=" show_levels:"+show_levels;
    	res+=" show_waterfall:"+show_waterfall;
    	res+=" demo:"+demo;
    	return res;
    }
}
