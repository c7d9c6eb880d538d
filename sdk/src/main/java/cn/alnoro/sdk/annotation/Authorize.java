/*
 * Runtime method annotation that carries the role, permission and data expressions and a cache
 * lifetime; AuthorizeAspect reads these values before the annotated method runs and hands them to
 * AuthorizeUtil.check.
 */
package cn.alnoro.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD })   //METHOD:该注解用在方法上 TYPE:该注解用在类上  
@Retention(RetentionPolicy.RUNTIME) //该注解在程序运行阶段执行  
@Documented
public @interface Authorize {
	//角色true需要那些角色,多个用|表示需要其中一个角色，&表示需要所有角色，不需要角色时不填写
	public String role()  default "";
	//权限 true需要那些权限,多个用|表示需要其中一个权限，&表示需要所有权限，不需要权限时不填写
	public String permission()  default "";
	//数据权限,权限对应的数据
	public String data()  default "";
	//结果缓存时间(毫秒) 默认：-1 使用配置中的缓存时间
	public long expire() default -1;
}
