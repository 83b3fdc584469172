/*
 * Accepts image uploads on POST, stores them in a per-module, per-user directory below
 * InlineImageUtil.SYS_ROOT_DIR and answers with URL paths for the stored files. doPost takes one
 * of two paths. When the Module parameter maps to an ImageUtil.UploadEntity, every item in the
 * MULTIPART_FORM_REQUEST attribute is checked, may be scaled according to the entity's imageOp,
 * and is reported in a JSON body with a status for each file. Otherwise, when both the module name
 * and the dataURI item are present, one image is copied under a random .png name and its path is
 * returned as plain text. Failures in either path reach the shared catch, while doGet only logs.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImageUploadServlet extends HttpServlet{
    
    private static Logger logger = Logger.getLogger(ImageUploadServlet.class.getName());
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "ImageUploadServlet doGet invoked");
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "ImageUploadServlet doPost invoked");
        PrintWriter out = null;
        try {
            // Module picks the path: a name that UploadEntity.getModule knows leads to the
            // multi-file JSON path, and any other name becomes a directory segment once traversal
            // characters are stripped.
            String moduleName = request.getParameter("Module");
            // The cast needs the request to be a SecurityRequestWrapper. Otherwise the catch below
            // logs the ClassCastException and answers a server error.
            UploadedFileItem fileItem = ((SecurityRequestWrapper) request).getImportedDataAsFile("dataURI");
            
            // A null result means the module is not a known entity, so control falls to the
            // single-file branch below.
            ImageUtil.UploadEntity uploadEntity = ImageUtil.UploadEntity.getModule(moduleName);
            
            if(uploadEntity != null){
                // If this attribute is missing, or the directory below can't be made, nothing is
                // written and the response body stays empty.
                List<UploadedFileItem> uploadedItems = (ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
                if(uploadedItems != null){
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    String fileSep = File.separator;
                    // Layout is root, "inline", entity name, user id; for entity x and user 5 on a
                    // "/" system this ends in inline/x/5.
                    String dirPath = InlineImageUtil.SYS_ROOT_DIR + "inline" + fileSep + uploadEntity.name + fileSep + userId;
                    File imageDir = new File(dirPath);
                    // exists() is checked first because mkdirs() returns false for a directory
                    // that is already there.
                    if(imageDir.exists() || imageDir.mkdirs()){
                        JSONArray uploadedImages = new JSONArray();
						JSONArray errorMessages = new JSONArray();
                        // Each item is handled on its own: a refused item adds one entry to
                        // errorMessages and the loop goes on, so the other files are still stored.
                        for(UploadedFileItem srcImage : uploadedItems){
                            String srcImageName = srcImage.getFileName();
							// The cleaned name is the one used in error entries and for the
							// extension.
							srcImageName = SecurityUtil.getInstance().removeDirectoryTraversalChars(srcImageName);
							IAMSecurityException secEx = srcImage.getException();
							if (secEx != null) // No need to proceed with the file as IAM has thrown an exception for the same.
							{
								errorMessages.put(getErrorResponseStatus(srcImageName, secEx));
								logger.log(Level.SEVERE, "Unable to get the file {0} due to security exception {1}", new Object[]
									{
										srcImageName, secEx
									});
								continue;
							}
							// This entry has the same shape as getErrorResponseStatus builds, but
							// its message comes from the i18n key, not from an exception code.
							if (!InlineImageUtil.isValidImage(srcImage.getUploadedFile())) 
							{
								JSONObject message = new JSONObject().put("message", SDPAPIUtil.getI18NString("apicodes.21002"));
								JSONObject statusObject = new JSONObject();
								statusObject.put("id", srcImageName);
								statusObject.put("status", "failed");
								statusObject.put("messages", new JSONArray().put(message));
								errorMessages.put(statusObject);
								continue;
							}
                            // For "photo.final.jpg" the last dot is at 11, so ext is "jpg"; a name
                            // with no dot gives -1 and the whole name becomes the extension.
                            int dotIndex = srcImageName.lastIndexOf(".");
                            String ext = srcImageName.substring(dotIndex+1, srcImageName.length());
                            File srcImageFile = srcImage.getUploadedFile();
                            BufferedImage bufImage = ImageIO.read(srcImageFile);
                            // Ten random alphanumerics, an underscore and the current epoch
                            // millis; the extension is added later per output file.
                            String destImageName = RandomStringUtils.randomAlphanumeric(10) + "_" + System.currentTimeMillis();
                            String destImagePath = dirPath + fileSep + destImageName;
                            // SCALE writes one resized copy per dimension and then copies the
                            // unscaled original under the base name, which is the one the
                            // content_url points to. SCALE_REPLACE_ORIGINAL writes only a resized
                            // image under the base name. Any other op writes no file here.
                            switch(uploadEntity.imageOp){
                                case SCALE:
                                    for(int d=0;uploadEntity.dimensions != null && d<uploadEntity.dimensions.length; d++){
                                        int width = uploadEntity.dimensions[d].width;
                                        int height = uploadEntity.dimensions[d].height;
                                        // A 100x50 dimension with ext "png" writes destImagePath +
                                        // "_100x50.png".
                                        ImageUtil.getInstance().resizeAndWrite(bufImage, width, height, destImagePath + "_" + width + "x" + height + "." + ext);
                                    }
                                    File destImageFile = new File(destImagePath + "." + ext);
                                    FileUtils.copyFile(srcImageFile, destImageFile);
                                    break;
                                    
                                case SCALE_REPLACE_ORIGINAL:
                                    ImageUtil.getInstance().resizeAndWrite(bufImage, uploadEntity.dimension.width, uploadEntity.dimension.height, destImagePath + "." + ext);
                                    break;
                                default:
                                    break;
                            }
                            
                            // Logs the source file's length against the destination path, which
                            // has no extension.
                            SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(request), destImageName, srcImageFile.length(), destImagePath, ServiceDeskUtil.getInstance().getUserId(), uploadEntity.name, SDPAPIUtil.getClientIP(request), true);
                            
                            // Same layout as the directory, but with "/" separators, e.g.
                            // /inline/x/5/<destImageName>.png.
                            uploadedImages.put(new JSONObject().put("content_url", "/inline/"+uploadEntity.name+"/"+ServiceDeskUtil.getInstance().getUserId().toString()+"/" + destImageName + "."+ext));
						}
						JSONObject result = new JSONObject();
						// "images" is left out when no file was stored.
						if (uploadedImages.length() > 0)
						{
							result.put("images", uploadedImages);
						}
						Object responseStatus = null;
						// One failure is sent as that single object, two or more as the array, and
						// none as {"status":"success"}. With three files and one refused, images
						// has two entries and response_status is the one failure object.
						if (errorMessages.length() == 1)
						{
							responseStatus = errorMessages.get(0);
						}
						else if (errorMessages.length() > 1)
						{
							responseStatus = errorMessages;
						}
						else
						{
							responseStatus = new JSONObject().put("status", "success");
						}
						result.put("response_status", responseStatus);
                        response.setCharacterEncoding("UTF-8");
                        response.setContentType("application/json");
                        out = response.getWriter();
                        out.println(result);
                    }
                }
            }
            else if(moduleName!=null && fileItem != null){
                if (fileItem.getException() != null)
				{
					// Rethrown so the shared catch logs it and answers with a status.
					throw fileItem.getException();
				}
                File uploadedFile = fileItem.getUploadedFile();
				if (!InlineImageUtil.isValidImage(uploadedFile))
				{
					throw new SDPAPIException("apicodes.21002", 4001);
				}
                String name = null;
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                String fileSep = File.separator;
                String inlinePath = "inline";
                String safeModuleName = SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
                // Always 32 hex characters plus ".png", whatever format was uploaded.
                name = UUID.randomUUID().toString().replaceAll("-","") + ".png";
                String filePath = InlineImageUtil.SYS_ROOT_DIR + inlinePath + fileSep + safeModuleName + fileSep + userId.toString() + fileSep + name;
                // Cutting at the last separator gives the module/user directory built just above.
                // The result of mkdirs() is ignored; if the directory is still missing, copyFile
                // throws and the catch answers.
                File parentDir = new File(filePath.substring(0, filePath.lastIndexOf(File.separator)));
                parentDir.mkdirs();
                File file = new File(filePath);
                FileUtils.copyFile(uploadedFile, file);
                response.setContentType("text/plain");
                // Uses "/" whatever File.separator is, matching the multi-file content_url layout.
                String resultStr = "/" + inlinePath + "/" + safeModuleName + "/" + userId + "/" + name;
                out = response.getWriter();
                out.print(resultStr);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception @ ImageUploadServlet -> doPost(...) : {0}", e);
            // A refused upload is a bad request, any other failure a server error.
            response.sendError(e instanceof SDPAPIException || e instanceof IAMSecurityException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        finally{
           // out is set only once getWriter succeeded, so a failure before that point leaves
           // nothing to close.
           if(out!=null){
               out.close();
           }
        }
    }
	/**
	 * Builds one failure entry {"id", "status":"failed", "messages":[{"message"}]}, with the text
	 * looked up from the exception's error code.
	 */
	private JSONObject getErrorResponseStatus(String imageName, IAMSecurityException exception)
	{
		JSONObject message = new JSONObject().put("message", AttachmentUtil.getInstance().getErrorMessage(exception.getErrorCode()));
		JSONObject statusObject = new JSONObject();
		statusObject.put("id", imageName);
		statusObject.put("status", "failed");
		statusObject.put("messages", new JSONArray().put(message));
		return statusObject;
	}
}
