/*
 * Keeps an editable list of ten preset battle chat messages in an Android ListView and persists
 * them in the "BattleQuickMsg" record store. The constructor stores itself as the static instance,
 * opens the store, and loads record 1 when the store has any records. Otherwise, or on a failed
 * load, it falls back to the built-in defaults. saveMessages and saveMessagesBatch encode exactly
 * ten strings with writeUTF. refresh shows this panel, and returnToGame switches back to the game
 * canvas.
 */
package com.melmelix.crown.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.core.GameCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

public final class QuickMsgPanel implements javax.microedition.ui.ViewProvider {

	private static ListView listView;

	/**
	 * Built-in presets; their count sizes the loaded array and editFields.
	 */
	private static final String[] defaultMessages = { 	"顶不住，快来保护我！",
										     "没药了，快给我加血！",
										     "不给力啊，快给复活我！",
										     "大家集中火力打BOSS啊！",
										     "我当坦克，火力输出！",
										     "我当奶妈，大家顶住！",
										     "这仗太难打了，快跑啊！",  
										     "集中所有火力先干掉等级最高的那个人！",  
										     "集中所有火力先干掉等级最低的那个人！",
										     "召唤个怪物来帮忙！" };
	 /**
	  * The list currently shown; replaced by stored messages when loading succeeds.
	  */
	 public static String[] messages = { 	"顶不住，快来保护我！",
										     "没药了，快给我加血！",
										     "不给力啊，快给复活我！",
										     "大家集中火力打BOSS啊！",
										     "我当坦克，火力输出！",
										     "我当奶妈，大家顶住！",
										     "这仗太难打了，快跑啊！",  
										     "集中所有火力先干掉等级最高的那个人！",  
										     "集中所有火力先干掉等级最低的那个人！",
										     "召唤个怪物来帮忙！" };
	public static EditText[] editFields = new EditText[defaultMessages.length];
	
	public QuickMsgPanel() {
	
		instance = this;
		 
		 try
		 {
			 store = openStore(storeName);
			 if (store != null && store.getNumRecords() != 0)
				 messages = loadMessages();
		 }
		 catch (Exception e) {
		 }
		 // loadMessages returns null on any read failure, so defaults are restored here.
		 if (messages == null)
			 messages = defaultMessages;

		 ListAdapter mAdapter = new ListAdapter(this,MIDlet.getContext());
		 
	
		 for(int i = 0; i < messages.length; i++)
		 {
			 mAdapter.items.add(messages[i]);
		 }
		 // The adapter gets one entry beyond the messages, so it holds messages.length + 1 items.
		 mAdapter.items.add("0");
		 
		 listView = new ListView(MIDlet.getContext());			
		 listView.setAdapter(mAdapter);
	}
	
		  
	     private static QuickMsgPanel instance = null;
		
	     javax.microedition.rms.RecordStore   store        = null;
	    private String      storeName    = "BattleQuickMsg";
		private static javax.microedition.rms.RecordStore openStore(String recordStoreName) {
			
			javax.microedition.rms.RecordStore store=null;
			// Names over 32 characters return null without opening anything.
			if (recordStoreName.length() > 32)
				return null;
			try {
				// Opens with create set to true; any exception is swallowed and null is returned.
				store = javax.microedition.rms.RecordStore.open(recordStoreName, true);
			} catch (Exception e) {
				
			}
			return store;
		}
		 public static void refresh()
		 {
		 		javax.microedition.ui.Display.setCurrent(instance);
		 }
		 // Goes back to the game screen.
		 static void returnToGame()
		 {
		 		javax.microedition.ui.Display.setCurrent(GameCanvas.instance);
		 		// Resets the global flags state to 0 after the game canvas is shown again.
		 		GameConfig.flags.setState((byte) 0);
		 }
		 private String[] loadMessages() 
	   {
	       
		 try 
	       {
	           // Strings are read from record 1 in the order they were written. A record with
	           // fewer than ten strings throws and yields null.
	           byte[] records=store.getRecord(1);
	           ByteArrayInputStream bais=new ByteArrayInputStream(records);
	           DataInputStream dis=new DataInputStream(bais);

	           String[] _messages=new String[defaultMessages.length];

	           for(int i=0;i<_messages.length;++i)
	           {
	         	  _messages[i]=dis.readUTF();
	           }

	           bais.close();
	           dis.close();
	           return _messages;
	       } catch (Exception e) 
	       {
	    	   return null;
	       } 	       

	   }
		
		/**
		 * Writes ten entries, so messages must hold at least ten, and adds them as record 1.
		 */
		public final boolean saveMessages(String[] messages)
		{
		 	  ByteArrayOutputStream baos=new ByteArrayOutputStream();
   	    	  DataOutputStream dos=new DataOutputStream(baos);
  	          try
  	          {
  	        	  boolean add=false;
 		     
 		      // Indexes 0 to 9 are read directly, so a shorter array throws and the method returns
 		      // false.
 		      for(int i=0;i<10;++i)
 		      {
 		    	  dos.writeUTF(messages[i]);
 		      }
   	              // DataOutputStream writes straight into the byte stream, so the bytes are
   	              // complete before close.
   	              byte[] records=baos.toByteArray();
   	            add=true;
   	              store.addRecord(records, records.length);
 		      
 		    dos.close();
 		   baos.close();
 		  return add;
  	          }
    	          catch(Exception e)
    	          {
    	        	  e.printStackTrace();
    	        	  return false;
    	          }
		}
		
		/**
		 * Uses the same ten-string encoding as saveMessages, but passes the bytes to
		 * store.setRecord instead of addRecord.
		 */
		public final boolean saveMessagesBatch(String[] messages)
		{
		 	  ByteArrayOutputStream baos=new ByteArrayOutputStream();
 	    	  DataOutputStream dos=new DataOutputStream(baos);
  	          try
  	          {
  	        	  for(int i=0;i<10;++i)
    		      {
    		    	  dos.writeUTF(messages[i]);
    		      }
  	              byte[] records=baos.toByteArray();
  	              store.setRecord(records, records.length);
 		     
		    dos.close();
		   baos.close();
		  return true;
    	          }
      	          catch(Exception e)
      	          {
      	        	  e.printStackTrace();
      	        	  return false;
      	          }
		}

		@Override
		public final View getView() {
			return listView;
		}
}
