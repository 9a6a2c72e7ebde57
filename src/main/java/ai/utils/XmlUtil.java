package ai.utils;

/**
 * Base of the XML renderers such as TreeXmlUtil, which hold only static methods.
 */
public class XmlUtil {

}
