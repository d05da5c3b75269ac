/*
 * Pulls one LJYMessage at a time from a socket stream, keeping unparsed bytes between calls in the
 * DataStreamContainer.
 */
package com.jalletia.assistant;

import java.io.InputStream;

class StreamLib {
   /**
    * Parses leftover bytes from the previous call first and reads from the stream only when they
    * hold no whole message; at most one read of up to 1024 bytes is made, so the result is null
    * when the appended bytes still complete no message.
    */
   public static LJYMessage GetMessage(InputStream inStream, DataStreamContainer streamContainer) throws Exception {
       if (streamContainer == null) {
           throw new Exception("container is null");
       }
       LJYMessage resMsg;
       AnalysisResult aResult;
       aResult = MsgProtocol.AnalysisStream(streamContainer.LastStream);
       if (aResult.msg != null) {
           streamContainer.LastStream = aResult.RemainStream;
           resMsg = aResult.msg;
       } else {
           byte[] buffHead = new byte[1024];
           int nRead = inStream.read(buffHead, 0, buffHead.length);
           // read returns -1 at end of stream, reported as the server having closed the
           // connection.
           if (nRead == -1) throw new Exception("服务器关闭了连接");
           // Example: 300 leftover bytes plus 1024 read gives a 1324-byte buffer with the old
           // bytes first.
           byte[] newStream = new byte[(streamContainer.LastStream == null ? 0 : streamContainer.LastStream.length) + nRead];
           if (streamContainer.LastStream != null) {
               System.arraycopy(streamContainer.LastStream, 0, newStream, 0, streamContainer.LastStream.length);
           }
           System.arraycopy(buffHead, 0, newStream, newStream.length - nRead, nRead);
           aResult = MsgProtocol.AnalysisStream(newStream);
           streamContainer.LastStream = aResult.RemainStream;
           resMsg = aResult.msg;
       }
       return resMsg;
   }
}
