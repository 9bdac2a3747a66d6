package unnamed;

/**
 * How requests reach the server: the connection suffix (property 2) and the content type (property 1).
 */
public final class ServerInfo {

   public final String url;

   public final String contentType;

   /**
    * The content type comes first here, unlike the field order.
    */
   public ServerInfo(String contentType, String url) {
      this.contentType = contentType;
      this.url = url;
   }
}
