/*
 * Reads values from Java properties data, given either a file path or a caller's stream, and
 * appends single key/value pairs to a file. Every read loads a fresh Properties table and looks up
 * the requested keys. An absent key gives an empty string, never null. The list readers return one
 * entry per key, in key order, when loading succeeds. Calls share no state.
 */
package google.android.Parser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PropertiesParser
{

	public static final String C_CHANNEL = "CChannel";
	public static final String M_CHANNEL = "MChannel";
	
    /**
     * 传入参数(文件路径及文件名，和key)
     * 返回值为该参数下的Properties 
     * @return 返回读取自定的结果
     * **/
    public String getKeyValue(String path, String key)
    {
        // Stays empty when the file cannot be opened or loaded, or when the key is absent, so
        // callers cannot tell these cases apart.
        String ret = "";
        Properties prop = new Properties();  
        try
        {
            InputStream in =new BufferedInputStream(new FileInputStream(path));
            
            prop.load(in);   ///加载属性列表  
            if (prop.containsKey(key))
            {
                ret = prop.getProperty(key);                
            }
            in.close();
        }
        catch (Exception e)
        {
        }
        return ret;
    }
    
    
    
    /**
     * Keeps result index i matched to keys.get(i) by adding "" for an absent key. For example,
     * keys [a, b] with only a=1 in the stream give ["1", ""]. A null stream gives an empty list. A
     * successfully loaded stream is closed here, so the caller cannot read it again.
     */
    public List<String> getKeyValue(InputStream in, List<String> keys)
    {
    	List<String> ret = new ArrayList<String>();
    	Properties prop = new Properties();  
    	try
    	{
          if (in != null )
          {
        	  prop.load(in);   ///加载属性列表  
        	  if (keys.size() > 0 )
        	  {
        		  for ( String key : keys )
        		  {
        			  if (prop.containsKey(key))
        	            {
        				  ret.add(prop.getProperty(key));
        	            }
        			  else
        			  {
        				  ret.add("");
        			  }
        		  }
        	  }
        	  in.close();
          }
    	}
    	catch (Exception e)
    	{
    	}
    	return ret;
    }
    
    
    /**
     * A null stream returns "" without reading anything. Otherwise the stream is loaded, looked up
     * once and closed.
     */
    public String getKeyValue(InputStream in,String key)
    {
        String ret = "";
        Properties prop = new Properties();  
        try
        {            
            if(in!=null)
            {
              prop.load(in);   ///加载属性列表  
              if (prop.containsKey(key))
              {
                ret = prop.getProperty(key);                
              }
              in.close();            	
            }
        }
        catch (Exception e)
        {
        }
        return ret;
    }
    
    /**
     * Same positional mapping as the stream overload, but the file at path is opened here, so the
     * caller has no stream to manage.
     */
    public List<String> getValues(String path,List<String> keys)
    {
    	 List<String> ret = new ArrayList<String>();
         Properties prop = new Properties();  
         try
         {
             InputStream in =new BufferedInputStream(new FileInputStream(path));
             
             prop.load(in);   ///加载属性列表 
             
             if (keys.size() > 0 )
       	     {
       		    for ( String key : keys )
       		    {
       			    if (prop.containsKey(key))
       	            {
       				    ret.add(prop.getProperty(key));
       	            }
       			    else
       			    {
       				    ret.add("");
       			    }
       		    }
       	     }

             in.close();
         }
         catch (Exception e)
         {
         }
         return ret;
    }
    
    
    /**
     * Each call appends a comment header, a timestamp line and one key=content pair to the end of
     * the file. The earlier contents are not replaced. When load reads the file back, a later
     * duplicate key overrides the earlier one. A missing directory prints a stack trace, and other
     * exceptions are dropped.
     */
    public void saveProperties(String path, String key, String content)
    {
    	Properties prop = new Properties();
        try {
        	FileOutputStream oFile = new FileOutputStream(path,true);//true表示追加打开
            prop.setProperty(key,content);
            // 以适合使用 load 方法加载到 Properties 表中的格式，
            // 将此 Properties 表中的属性列表（键和元素对）写入输出流

        	  prop.store(oFile, "The New properties file");
        	  oFile.close();

        } catch(FileNotFoundException e){
        	e.printStackTrace();
        }
        catch (Exception e) {
        }
    }
}
