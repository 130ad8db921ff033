package com.dornemex.kddt.project;

import cn.hutool.core.util.StrUtil;

import com.dornemex.kddt.common.KddtConstants;
import com.dornemex.kddt.common.TemplateType;

import java.io.File;
import java.io.Serializable;

/**
 * cosmic 项目配置
 */
public class CosmicProjectConfig implements Serializable{

    private static final long serialVersionUID = -2823365173687437951L;
    //KDDT 版本
    private String kddtVersion = "2.2.0-Beta";
    
    // 项目名字:kddt
    private String projectName;
    // 项目路径:D:/kdc-workspace



    private String projectFileDirectory;

    private String cosmicResURL; // 必苍资源更新地址
    private String mcServerURL;// 开发者服务器地址http://127.0.0.1:8090/

    private String cosmicHome;// 必苍根路径
    private String devFlag;  // 开发商标识
    private String projectFlag; // 项目标识
    private String cloudFlag;  //云标识
    private String appFlag;  //应用标识
    private String zkUrl; // zk 地址
    private String cosmicStaticPath;// cosmicHome/static-file-service
    private String cosmicLibsPath;// cosmicHome/mservice-cosmic/lib
    
    // 是否是子项目
    private boolean isNewSubProject;
    
    // 云目录名称
    private String cloudDirName;
    // 云目录路径
    private String cloudDirPath;
    // 应用目录名称
    private String appDirName;
    // 应用目录路径
    private String appDirPath;
    // 调试目录名称
    private String debugDirName;
    
    //模板类型
    private TemplateType templateType;
    
    // 是否是GIT 项目克隆构建
    private boolean isGitBaseProject = false;
    
    // 是不是新的必苍项目架构
    private boolean isNewCosmicProject = true;
    
    // 是否是导入已存在的必苍项目
    private boolean isImportExistedCosmicProject = false;
    
    
    

    /**
     * With the no-argument constructor only templateType is set, to app. Every path field stays
     * null.
     */
    public CosmicProjectConfig(){
    	this.templateType = TemplateType.app;
    }

    /**
     * 构造方法
     *
     * @param projectFileDirectory 项目路径
     * @param devFlag   开发商标识
     * @param projectFlag   应用发布项目标识：SCPTest
     * @param cloudFlag    应用发布云标识：cloud
     * @param appFlag    应用发布应用标识：KD
     */
    public CosmicProjectConfig(String projectFileDirectory, String devFlag,
			String projectFlag, String cloudFlag, String appFlag,TemplateType templateType, boolean isNewCosmicProject) {
    	
    	this.isNewCosmicProject = isNewCosmicProject;
    	
		// Backslashes become forward slashes in this field only. The cloud and app paths below are
		// built from the raw argument and File.separator, so they can mix both kinds of separator.
		this.projectFileDirectory = projectFileDirectory.replaceAll("\\\\", "/");
		this.devFlag = devFlag;
		this.projectFlag = projectFlag;
		this.cloudFlag = cloudFlag;
		this.appFlag = appFlag;
		this.templateType = templateType;
		//目录路径按标识创建
		this.cloudDirName = cloudFlag;
		
		
		// 新式必苍项目路径
		if (isNewCosmicProject) {
			// cloud
			this.cloudDirPath = projectFileDirectory + File.separator + "code" + File.separator + cloudDirName;
			// app
			switch (templateType) {
			case cloud:
				// A cloud template has no app level, so appFlag is left out of the name, for
				// example dev-proj-cloud.
				this.appDirName = devFlag + "-" + projectFlag + "-" + cloudFlag;
				this.appDirPath = this.cloudDirPath + File.separator +  this.appDirName;
				break;
			case app:
			case multi:
				// app and multi share the naming rule dev-project-cloud-app.
				this.appDirName = devFlag + "-" + projectFlag + "-" + cloudFlag + "-" + appFlag;
				this.appDirPath = this.cloudDirPath + File.separator +  this.appDirName;
				break;
			// Any other template type leaves appDirName and appDirPath null.
			default:
				break;
			}
			
		} else {
			// 旧式必苍项目路径
			// cloud
			this.cloudDirPath = projectFileDirectory + File.separator + this.cloudDirName;
			// app
			switch (templateType) {
			case cloud:
				// For example dev-cloud for a cloud template, and dev-cloud-KD for app or multi.
				this.appDirName = devFlag + "-" + cloudFlag;
				this.appDirPath = this.cloudDirPath + File.separator +  this.appDirName;
				break;
			case app:
			case multi:
				this.appDirName = devFlag + "-" + cloudFlag + "-" + appFlag;
				this.appDirPath = this.cloudDirPath + File.separator +  this.appDirName;
				break;
			default:
				break;
			}
		}

		//调试目录名称
		this.debugDirName = devFlag + "-cosmic-debug";
	}

	/**
     * 构造 项目配置
     *
     * @param projectName 项目名称
     * @param projectFileDirectory 项目路径
     * @param cosmicResURL 必苍资源更新地址;
     * @param mcServerURL 开发者服务器地址;
     * @param cosmicHome 必苍 根路径
     * @param devFlag   开发商标识
     * @param projectFlag   应用发布项目标识：SCPTest
     * @param cloudFlag    应用发布云标识：cloud
     * @param appFlag    应用发布应用标识：KD
     */
    public CosmicProjectConfig(String projectName, String projectFileDirectory,
			String cosmicResURL, String mcServerURL, String cosmicHome, String devFlag,
			String projectFlag, String cloudFlag, String appFlag, String zkUrl, TemplateType templateType , boolean isNewSubProject, boolean isNewCosmicProject) {

		// Builds the path fields first. The blank arguments below are then replaced with local
		// defaults.
		this(projectFileDirectory, devFlag,projectFlag, cloudFlag, appFlag, templateType , isNewCosmicProject);
		this.projectName = projectName;
		this.cosmicResURL = StrUtil.isBlank(cosmicResURL) ? KddtConstants.DEFAULT_RES_URL : cosmicResURL;
		this.mcServerURL = StrUtil.isBlank(mcServerURL)? KddtConstants.DEFAULT_MC_URL : mcServerURL;
		// cosmicHome must not be null. Its backslashes are turned into forward slashes before the
		// lib and static paths are derived from it.
		this.cosmicHome = cosmicHome.replaceAll("\\\\", "/");

		this.cosmicLibsPath = this.cosmicHome + KddtConstants.COSMIC_LIB_PATH;
		this.cosmicStaticPath = this.cosmicHome + KddtConstants.COSMIC_STATIC_PATH;
		this.zkUrl = StrUtil.isBlank(zkUrl) ? KddtConstants.DEFAULT_ZK_URL : zkUrl;
		this.isNewSubProject = isNewSubProject;
	}

	/**
     * 构建 项目配置(无项目名称)
     *
     * @param projectFileDirectory 项目路径
     * @param cosmicHome 必苍 根路径
     * @param devFlag   开发商标识
     * @param cloudFlag    应用发布云标识：cloud
     * @param appFlag    应用发布应用标识：KD
     */
    public CosmicProjectConfig(String projectFileDirectory, String cosmicHome,
			String devFlag, String projectFlag, String cloudFlag, String appFlag, TemplateType templateType, boolean isNewSubProject,boolean isNewCosmicProject) {
    	
    	// This constructor does not set cosmicLibsPath or cosmicStaticPath. They stay null until
    	// setCosmicHome is called.
    	this(projectFileDirectory, devFlag, projectFlag, cloudFlag, appFlag, templateType, isNewCosmicProject);
    	
		this.isNewSubProject = isNewSubProject;
		this.cosmicHome = cosmicHome.replaceAll("\\\\", "/");
	}

	/**
     * 获取项目名称
     */

    public String getProjectName() {
        return projectName;
    }

    /**
     * 获取项目路径
     */
    public String getProjectFileDirectory() {
        return projectFileDirectory;
    }

    /**
     *
     * 获取必苍资源更新地址
     */
    public String getCosmicResURL() {
        return cosmicResURL;
    }

    /**
     *
     * 获取MCServerURL 地址
     */
    public String getMcServerURL() {
        return mcServerURL;
    }

    /**
     *
     * 获取必苍根路径
     *
     */
    public String getCosmicHome() {
        return cosmicHome;
    }

    /**
     *
     * 获取开发者标识（应用发布标识一致）：SCPTest
     */
    public String getDevFlag() {
        return devFlag;
    }

    /**
     *
     * 获取云标识：cloud
     *
     */
    public String getCloudFlag() {
        return cloudFlag;
    }

    /**
     * 获取应用标识：KD
     */
    public String getAppFlag() {
        return appFlag;
    }

    /**
     * 获取zk 地址
     * @return zk地址
     */
    public String getZkUrl() {
        return zkUrl;
    }

    /**
     * 获取 必苍静态资源路径 cosmicHome/static-file-service
     * 
     */
    public String getCosmicStaticPath() {
        return cosmicStaticPath;
    }

    /**
     * 获取 必苍库文件路径 cosmicHome/mservice-cosmic/lib
     * 
     */
    public String getCosmicLibsPath() {
        return cosmicLibsPath;
    }
    
    
    /**
     * 获取 是否是二级子项目
     * 
     */
    public boolean isNewSubProject() {
        return isNewSubProject;
    }

    /**
	 * @return the cloudDirName
	 */
	public String getCloudDirName() {
		return cloudDirName;
	}


	/**
	 * @return the cloudDirPath
	 */
	public String getCloudDirPath() {
		return cloudDirPath;
	}


	/**
	 * @return the appDirName
	 */
	public String getAppDirName() {
		return appDirName;
	}


	/**
	 * @return the appDirPath
	 */
	public String getAppDirPath() {
		return appDirPath;
	}


	/**
	 * @return the debugDirName
	 */
	public String getDebugDirName() {
		return debugDirName;
	}

	/**
	 * @return the templateType
	 */
	public TemplateType getTemplateType() {
		return templateType;
	}
	
	/**
	 * @param zkUrl the zkUrl to set
	 */
	public void setZkUrl(String zkUrl) {
		this.zkUrl = zkUrl;
	}


	/**
	 * @param isNewSubProject the isNewSubProject to set
	 */
	public void setNewSubProject(boolean isNewSubProject) {
		this.isNewSubProject = isNewSubProject;
	}
	
	/**
	 * @param templateType the templateType to set
	 */
	public void setTemplateType(TemplateType templateType) {
		this.templateType = templateType;
	}
	
	/**
	 * @param cosmicHome the cosmicHome to set
	 */
	public void setCosmicHome(String cosmicHome) {
		// The separators are not normalized here, unlike in the constructors. Both derived paths
		// are rebuilt from the value as given.
		this.cosmicHome = cosmicHome;

		this.cosmicLibsPath = this.cosmicHome + KddtConstants.COSMIC_LIB_PATH;
		this.cosmicStaticPath = this.cosmicHome + KddtConstants.COSMIC_STATIC_PATH;
	}
	

	/**
	 * @return the kddtVersion
	 */
	public String getKddtVersion() {
		return kddtVersion;
	}

	/**
	 * @return the projectFlag
	 */
	public String getProjectFlag() {
		return projectFlag;
	}

	/**
	 * @param projectFlag the projectFlag to set
	 */
	public void setProjectFlag(String projectFlag) {
		this.projectFlag = projectFlag;
	}

	/**
	 * @return the isGitBaseProject
	 */
	public boolean isGitBaseProject() {
		return isGitBaseProject;
	}

	/**
	 * @param isGitBaseProject the isGitBaseProject to set
	 */
	public void setGitBaseProject(boolean isGitBaseProject) {
		this.isGitBaseProject = isGitBaseProject;
	}
	
	/**
	 * @return the isNewCosmicProject
	 */
	public boolean isNewCosmicProject() {
		return isNewCosmicProject;
	}

	/**
	 * @param isNewCosmicProject the isNewCosmicProject to set
	 */
	public void setNewCosmicProject(boolean isNewCosmicProject) {
		this.isNewCosmicProject = isNewCosmicProject;
	}
	
	/**
	 * @return the isImportExistedCosmicProject
	 */
	public boolean isImportExistedCosmicProject() {
		return isImportExistedCosmicProject;
	}

	/**
	 * @param isImportExistedCosmicProject the isImportExistedCosmicProject to set
	 */
	public void setImportExistedCosmicProject(boolean isImportExistedCosmicProject) {
		this.isImportExistedCosmicProject = isImportExistedCosmicProject;
	}
}
