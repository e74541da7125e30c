package res;

/**
 * String resource ids that SplashActivity looks up by an image's name with reflection: NAME for the
 * title and NAME_content for the text. The bundled images are numbered, and no field can be named
 * with a number, so none is listed; SplashNewActivity reads their texts from massage.json instead.
 */
public class ImageResources {
}
